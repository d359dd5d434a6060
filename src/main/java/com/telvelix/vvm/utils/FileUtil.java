package com.telvelix.vvm.utils;

import android.content.Context;
import android.os.StatFs;

import java.io.File;

/**
 * Where the app writes its audio files, and whether there is room for them.
 */
public class FileUtil {
    /**
     * Below this many free bytes nothing more is written.
     */
    public static final long NO_FREE_SPACE_BYTES = 1024 * 1024;
    /**
     * Below this many free bytes the user is warned that storage is almost full.
     */
    public static final long ENOUGH_FREE_SPACE_BYTES = 10 * 1024 * 1024;

    /**
     * The app's external files folder, or its internal one when external storage is not available.
     */
    public static File getWriteableDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        // This is null when external storage is not available.
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir;
    }

    public static boolean hasNoFreeSpace(File dir) {
        // 1024 * 1024 = 1,048,576 bytes. Between 1 MiB and 10 MiB free, neither this nor
        // hasEnoughFreeSpace is true.
        return availableBytes(dir) < NO_FREE_SPACE_BYTES;
    }

    public static boolean hasEnoughFreeSpace(File dir) {
        return availableBytes(dir) >= ENOUGH_FREE_SPACE_BYTES;
    }

    private static long availableBytes(File dir) {
        StatFs stat = new StatFs(dir.getPath());
        // The cast comes before the multiply to avoid int overflow. For example, 1,000,000 blocks
        // of 4096 bytes is 4,096,000,000 bytes.
        return (long) stat.getAvailableBlocks() * stat.getBlockSize();
    }
}
