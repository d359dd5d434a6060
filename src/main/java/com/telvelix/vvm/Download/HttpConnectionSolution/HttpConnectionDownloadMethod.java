/*
 * Downloads one URL over HTTP into the request's file on the calling thread, then reports success
 * with a stream over that file, or failure with the IOException. cancel may come from another
 * thread: it sets a flag the copy loop checks between reads, and it disconnects so that a blocked
 * read fails.
 */
package com.telvelix.vvm.Download.HttpConnectionSolution;

import com.telvelix.vvm.Download.Manager.DownloadMethodAdapter;
import com.telvelix.vvm.Download.Manager.DownloaderInstanceBridge;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Adapter that fetches one download with an HttpURLConnection on the calling thread, writing it to
 * the bridge's file.
 */
public class HttpConnectionDownloadMethod implements DownloadMethodAdapter {

    private volatile HttpURLConnection mConnection = null;
    private volatile boolean mCancelled = false;

    @Override
    public void start(DownloaderInstanceBridge request) {
        File file = request.getFile();
        try {
            mConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(request.getUrl()).openConnection());
            int responseCode = mConnection.getResponseCode();
            // Any status other than 200, even 204 or 206, is turned into an IOException for
            // sendException.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("http protocol failed " + responseCode);
            }
            InputStream in = mConnection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // The flag is tested before each read, so a cancel stops the copy after at most
                // one more 8 KB chunk.
                while (!mCancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancel leaves a partial file and is reported as an exception; the manager ignores
            // the report when the request already ended.
            if (mCancelled) {
                throw new IOException("cancelled");
            }
            request.sendInputStream(new FileInputStream(file));
        } catch (IOException e) {
            request.sendException(e);
        } finally {
            // Runs on success, failure and cancel; runtime exceptions are not caught here and
            // propagate after this disconnect.
            if (mConnection != null) {
                mConnection.disconnect();
            }
        }
    }

    @Override
    public void cancel() {
        mCancelled = true;
        if (mConnection != null) {
            mConnection.disconnect();
        }
    }
}
