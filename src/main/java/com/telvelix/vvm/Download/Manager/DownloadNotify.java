package com.telvelix.vvm.Download.Manager;

/**
 * Notifier for a UrlRequest; each callback does nothing until a subclass overrides it.
 */
public class DownloadNotify<TModel> implements TypedDownloadNotifiable<TModel> {

    /**
     * Subclasses override only the callbacks they need; the rest stay no-ops.
     */
    @Override
    public void onRequestDownloadStart(NotifyInfo<TModel> urlRequest) {
    }

    @Override
    public void onRequestDownloadFinish(NotifyInfo<TModel> urlRequest) {
    }

    @Override
    public void onRequestDownloadException(NotifyInfo<TModel> urlRequest) {
    }

    @Override
    public void onRequestDownloadCancel(NotifyInfo<TModel> urlRequest) {
    }
}
