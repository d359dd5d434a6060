package com.telvelix.vvm.Download.Manager;

/**
 * One download for the DownloaderManager: where from, where to, and the limits it must keep. The
 * trigger methods report its lifecycle to whoever subclasses it.
 */
public abstract class BaseUrlRequest {

    private String url;
    private String destination;
    /**
     * Lowest acceptable rate in kilobits per second; 0 means no rate limit.
     */
    private int downloadThreshold = 0;
    /**
     * Longest a download may take in seconds; 0 means no time limit.
     */
    private int maxDownloadTime = 0;
    /**
     * Stays 0 until the manager sets the exception or timed-out code. Nothing resets it
     * afterwards.
     */
    private int cancelCode = 0;
    private String cancelReason = null;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public int getDownloadThreshold() {
        return downloadThreshold;
    }

    public void setDownloadThreshold(int kilobits) {
        this.downloadThreshold = kilobits;
    }

    public int getMaxDownloadTime() {
        return maxDownloadTime;
    }

    /**
     * Only values above 0 are enforced; negative values act like 0.
     */
    public void setMaxDownloadTime(int seconds) {
        this.maxDownloadTime = seconds;
    }

    public int getCancelCode() {
        return cancelCode;
    }

    public String getCancelReason() {
        return cancelReason;
    }

    /**
     * The reason may be null, as when an exception has no message.
     */
    public void setCancelCode(int code, String reason) {
        this.cancelCode = code;
        this.cancelReason = reason;
    }

    /**
     * byte_length is -1 when the length is not known; the manager always passes -1.
     */
    public abstract void triggerOnStart(DownloaderManager manager, long byte_length);

    public abstract void triggerOnFinish(DownloaderManager manager);

    public abstract void triggerOnException(DownloaderManager manager, Exception e);

    public abstract void triggerOnCancel(DownloaderManager manager);
}
