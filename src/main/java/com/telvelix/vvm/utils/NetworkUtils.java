/*
 * Blocking HTTP helpers: one saves a URL's body to a file, one decodes it into a Bitmap, and one
 * turns a flat JSON object into a key=value query string. Both downloads wrap the connection with
 * the Firebase Performance instrumentation and use 30-second connect and read timeouts. Failures
 * are printed and give null instead of an exception, so callers must check for null.
 */
package com.telvelix.vvm.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each download keeps its connection and stream to itself, so downloads may run at the same time.
 */
public class NetworkUtils  {

	/**
	 * Returns targetLocation once the whole body has been written, and null on any failure,
	 * including a malformed URL.
	 */
	public static File downloadFile(File targetLocation, String url) {
		URL location = null;

		try {
			location = new URL(url);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		OutputStream out = null;

		try {
			// A URL that failed to parse leaves location null; the exception this raises is caught
			// by the handlers at the end, and the method returns null.
			URLConnection urlConnection = location.openConnection();
			HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection
            .instrument(urlConnection);
			// Both timeouts are in milliseconds, so a stalled server fails after 30 seconds.
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);

            if (connection == null) {
                return null;
            }

			// use connection to download the content
			InputStream inputStream = connection.getInputStream();
			try {
				// Keep the target file readable by the app alone
				targetLocation.setReadable(true,
						true);

				// Create output stream to save data
				out = new FileOutputStream(targetLocation);
				byte buf[] = new byte[1024];
				int bytesRead;
				try {
					try {
						// Copies in 1 KB chunks until read returns -1 at end of stream.
						while ((bytesRead = inputStream.read(buf)) != -1) {
							out.write(buf, 0, bytesRead);
						}
						out.flush();
					} finally {
						out.close();
					}
				} catch (Exception e) {
					// A failed read or write leaves a partial file, which is not a download.
					e.printStackTrace();
					return null;
				}
			} finally {
				// The input stream is closed even when the copy fails or returns early.
				inputStream.close();
			}

            return targetLocation;
        } catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}

		// Return null if something goes wrong
        return null;
    }

    /**
     * Must run off the main thread, because it blocks on network I/O.
     */
    public static Bitmap downloadImageFile(String url) {
        Bitmap bmp;

        try {
			URLConnection urlConnection;
			urlConnection = (new URL(url)).openConnection();
			HttpURLConnection imageConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(urlConnection);
			if (imageConnection != null) {
				imageConnection.setConnectTimeout(30000);
				imageConnection.setReadTimeout(30000);
				// decodeStream returns null for data it cannot decode.
				InputStream in = imageConnection.getInputStream();
				try {
					bmp = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
				// A null from decodeStream is passed through, so null can mean either a network
				// failure or undecodable data.
				return bmp;
			} else {
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return null;
	}

    /**
     * Turns {"a":"1","b":2} into "a=1&b=2". Values are converted with getString and are not
     * URL-encoded.
     */
    public static String parseParams(String params) {
        String encodedParams = null;
        JSONObject obj;
        try {
            obj = new JSONObject(params);
            if (obj == null) {
                return null;
            }

            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Each pair adds a trailing '&'; the first pair starts from an empty string
                // instead of null.
                encodedParams = (encodedParams == null ? "" : encodedParams)
                        + key
                        + "="
                        + obj.getString(key)
                        + "&";
            }
            if (encodedParams != null) {
                // Removes the final '&'. An empty object never sets encodedParams, so the method
                // returns null.
                encodedParams = encodedParams.substring(0,
                        encodedParams.length() - 1);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Invalid JSON is printed and also gives null.
        return encodedParams;
    }
}
