package com.telvelix.vvm.Download.Manager;

/**
 * Decides whether downloads may run: canDoDownloads before a session, canBeginDownload before each
 * request. Both are called off the main thread.
 */
public interface DownloadableConditions {
    /**
     * Throwing here fails the request through the exception path, not as a denial.
     */
    boolean canBeginDownload(BaseUrlRequest baseUrlRequest);

    /**
     * Throwing here denies the session just as returning false does.
     */
    boolean canDoDownloads();

    /**
     * Hands over the manager these conditions were set up on.
     */
    void setDownloadProtocol(DownloadingProtocol downloadingProtocol);
}
