/*
 * When it receives an intent, it reads a download id from the extras and queries the system
 * DownloadManager for that id. It closes the cursor without reading any row.
 */
package com.telvelix.vvm.FpVoicemailSystem.VoicemailHandling;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

public class VoicemailDownloadsNoticesReceiver extends BroadcastReceiver {
    public VoicemailDownloadsNoticesReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        DownloadManager myDownloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);

        // Bundle.getLong returns 0 when the extra is absent, so the query then filters on id 0.
        long downloadId = extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
        DownloadManager.Query query = new DownloadManager.Query();
        Cursor cursor = myDownloadManager.query(
                query.setFilterById(downloadId));
        if (cursor != null) {
            cursor.close();
        }
        new DownloadManager.Query();
    }
}
