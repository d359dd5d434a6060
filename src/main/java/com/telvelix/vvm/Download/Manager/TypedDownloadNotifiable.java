package com.telvelix.vvm.Download.Manager;

/**
 * Typed listener for the four download lifecycle events of one request.
 */
public interface TypedDownloadNotifiable<TModel> {

    /**
     * Called on Start Download.
     * Get urlRequest model if you need.
     * @param urlRequest
     */
    void onRequestDownloadStart(NotifyInfo<TModel> urlRequest);

    /**
     * Called on Finish Download.
     * Get urlRequest model if you need.
     * @param urlRequest
     */
    void onRequestDownloadFinish(NotifyInfo<TModel> urlRequest);

    /**
     * Called on Exception when downloading.
     * Get urlRequest model if you need.
     * @param urlRequest
     */
    void onRequestDownloadException(NotifyInfo<TModel> urlRequest);

    /**
     * Called on Cancel Download.
     * Get urlRequest model if you need.
     * @param urlRequest
     */
    void onRequestDownloadCancel(NotifyInfo<TModel> urlRequest);

}
