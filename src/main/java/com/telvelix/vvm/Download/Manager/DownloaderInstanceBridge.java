package com.telvelix.vvm.Download.Manager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * What a download method sees of one request: the URL, the file to write, and the two ways to end.
 * A request ends once; whatever a method sends after a time-out or cancel is ignored.
 */
public class DownloaderInstanceBridge {

    private final DownloaderManager mManager;
    private final BaseUrlRequest mRequest;
    private DownloadMethodAdapter mMethod = null;
    private boolean mOver = false;

    DownloaderInstanceBridge(DownloaderManager manager, BaseUrlRequest request) {
        mManager = manager;
        mRequest = request;
    }

    public String getUrl() {
        return mRequest.getUrl();
    }

    /**
     * The request's destination; the method writes the download there.
     */
    public File getFile() {
        // Each call builds a new File over the destination the request holds at that moment.
        return new File(mRequest.getDestination());
    }

    /**
     * The download is complete in the file; the stream over it is closed here.
     */
    public void sendInputStream(InputStream inputStream) {
        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The stream is closed before the finish is reported, so triggerOnFinish finds the file
        // without this handle open.
        mManager.onDownloadFinished(this);
    }

    public void sendException(Exception e) {
        // The manager ignores this when a time-out or cancel already ended the request.
        mManager.onDownloadException(this, e);
    }

    BaseUrlRequest getRequest() {
        return mRequest;
    }

    /**
     * Keeps the method so a cancel can reach it; false when the request already ended.
     */
    synchronized boolean attach(DownloadMethodAdapter method) {
        if (mOver) {
            return false;
        }
        // attach and end share one lock. So either a cancel finds this method, or the request is
        // already over and the method never starts.
        mMethod = method;
        return true;
    }

    synchronized DownloadMethodAdapter getMethod() {
        return mMethod;
    }

    /**
     * True only for the first caller, who then reports how the request ended.
     */
    synchronized boolean end() {
        if (mOver) {
            return false;
        }
        mOver = true;
        return true;
    }

    synchronized boolean isOver() {
        return mOver;
    }
}
