// Stand-in for RoboSpice (not served): downloads a URL into a file and returns a stream on it.
package com.octo.android.robospice.request.simple;

import com.octo.android.robospice.request.SpiceRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BigBinaryRequest extends SpiceRequest<InputStream> {
    private final String url;
    private final File cacheFile;

    public BigBinaryRequest(String url, File cacheFile) {
        super(InputStream.class);
        this.url = url;
        this.cacheFile = cacheFile;
    }

    @Override
    public InputStream loadDataFromNetwork() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(cacheFile)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (isCancelled()) {
                        throw new IOException("cancelled");
                    }
                    out.write(buffer, 0, n);
                }
            }
        } finally {
            connection.disconnect();
        }
        return new FileInputStream(cacheFile);
    }
}
