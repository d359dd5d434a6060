/*
 * Carries a caller-chosen model alongside a download request and turns each lifecycle trigger into
 * a call on the registered notifier. Each trigger wraps its arguments in a fresh anonymous
 * NotifyInfo whose getUrlRequest returns this request, so a listener can read the model back
 * through getModel. With no notifier set, every trigger does nothing. Only the start event carries
 * a real byte length and only the exception event carries an exception; the others report 0 and
 * null.
 */
package com.telvelix.vvm.Download.Manager;

public class UrlRequest<TModel> extends BaseUrlRequest {

    /**
     * Public, so it can be assigned directly as well as through setNotifier; null silences all
     * four trigger methods.
     */
    public DownloadNotify<TModel> mNotifier = null;

    /**
     * Kept only so listeners can get it back; this class reads it nowhere except getModel.
     */
    private TModel model;

    /**
     * Set the model you wanted to retain for callback purpose.
     *
     * @param model Model you wanted to retain for callback purpose .
     */
    public void setModel(TModel model) {
        this.model = model;
    }

    public TModel getModel() {
        return model;
    }


    @Override
    public void triggerOnStart(final DownloaderManager manager, final long byte_length) {
        if (mNotifier != null) {
            // A new NotifyInfo is built per event and captures manager and byte_length, so a
            // listener that keeps it still reads these values later.
            mNotifier.onRequestDownloadStart(new NotifyInfo<TModel>() {
                @Override
                public DownloaderManager getDownloaderManager() {
                    return manager;
                }

                @Override
                public UrlRequest<TModel> getUrlRequest() {
                    // UrlRequest.this is the enclosing request, not the anonymous NotifyInfo,
                    // which is what lets a listener call getModel on the result.
                    return UrlRequest.this;
                }

                @Override
                public long getLength() {
                    return byte_length;
                }

                @Override
                public Exception getException() {
                    return null;
                }
            });
        }
    }

    @Override
    public void triggerOnFinish(final DownloaderManager manager) {
        if (mNotifier != null) {
            mNotifier.onRequestDownloadFinish(new NotifyInfo<TModel>() {
                @Override
                public DownloaderManager getDownloaderManager() {
                    return manager;
                }

                @Override
                public UrlRequest<TModel> getUrlRequest() {
                    return UrlRequest.this;
                }

                @Override
                public Exception getException() {
                    return null;
                }

                @Override
                public long getLength() {
                    // Finish reports length 0; the byte count reaches listeners only through the
                    // start event.
                    return 0;
                }
            });
        }
    }

    @Override
    public void triggerOnException(final DownloaderManager manager,final Exception e) {
        if (mNotifier !=null) {
            mNotifier.onRequestDownloadException(new NotifyInfo<TModel>() {
                @Override
                public DownloaderManager getDownloaderManager() {
                    return manager;
                }

                @Override
                public UrlRequest<TModel> getUrlRequest() {
                    return UrlRequest.this;
                }

                @Override
                public Exception getException() {
                    // Returns the exception passed to triggerOnException unchanged, possibly null
                    // if the caller passed null.
                    return e;
                }

                @Override
                public long getLength() {
                    return 0;
                }
            });
        }
    }

    @Override
    public void triggerOnCancel(final DownloaderManager manager) {
        if (mNotifier!=null) {
            mNotifier.onRequestDownloadCancel(new NotifyInfo<TModel>() {
                @Override
                public DownloaderManager getDownloaderManager() {
                    return manager;
                }

                @Override
                public UrlRequest<TModel> getUrlRequest() {
                    return UrlRequest.this;
                }

                @Override
                public Exception getException() {
                    return null;
                }

                @Override
                public long getLength() {
                    return 0;
                }
            });
        }
    }

    /**
     * Set the download notification implementation to this UrlRequest.
     *
     * @param mNotifier Notifier.
     */
    public void setNotifier(DownloadNotify<TModel> mNotifier) {
        // Replaces any earlier notifier; passing null turns notifications off.
        this.mNotifier = mNotifier;


    }

}
