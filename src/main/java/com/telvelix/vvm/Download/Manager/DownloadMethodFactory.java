package com.telvelix.vvm.Download.Manager;

/**
 * Makes a fresh download method for each request.
 */
public interface DownloadMethodFactory {
    /**
     * Instances must not be reused: HttpConnectionDownloadMethod never clears its cancelled flag.
     */
    DownloadMethodAdapter genDownloadMethod();
}
