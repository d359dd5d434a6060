package com.telvelix.vvm.Download.Manager;

import com.telvelix.vvm.Download.DownloadAdapter;

/**
 * One way of fetching a URL into the bridge's file. start may return at once or block until done;
 * either way it ends with the bridge's sendInputStream or sendException.
 */
public interface DownloadMethodAdapter extends DownloadAdapter {
    void start(DownloaderInstanceBridge request);

    /**
     * Called from another thread than start, possibly while start is still running.
     */
    void cancel();
}
