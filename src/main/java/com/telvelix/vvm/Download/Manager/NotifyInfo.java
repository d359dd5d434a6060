/*
 * Bundles what a download callback receives: manager, request, exception and byte length.
 */
package com.telvelix.vvm.Download.Manager;

public interface NotifyInfo<TModel> {
    DownloaderManager getDownloaderManager();
    UrlRequest<TModel> getUrlRequest();
    Exception getException();
    long getLength();
}
