/*
 * Adapts RoboSpice to the download method interface. start builds a BigBinaryRequest from the
 * bridge's URL and target file, runs it on the shared SpiceManager, and hands the outcome back to
 * the bridge as either an exception or an input stream. cancel targets the request stored by the
 * latest start, so each new start replaces what cancel can reach.
 */
package com.telvelix.vvm.Download.SpiceManagerSolution;

import android.content.Context;

import com.telvelix.acl.common.BaseRequestListener;
import com.telvelix.vvm.Download.Manager.DownloadMethodAdapter;
import com.telvelix.vvm.Download.Manager.DownloaderInstanceBridge;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.simple.BigBinaryRequest;

import java.io.InputStream;

public class SpiceManagerDownloadMethod implements DownloadMethodAdapter {


    private SpiceManager spiceManager = null;
    /**
     * Holds only the most recent request; this is the object cancel passes to the SpiceManager.
     */
    private BigBinaryRequest spiceRequest = null;
    private String source = null;
    private Context context = null;

    public SpiceManagerDownloadMethod(SpiceManager spiceManager, Context context) {
        this.spiceManager = spiceManager;
        this.context = context;
    }

    @Override
    public void start(final DownloaderInstanceBridge request) {
        this.source = request.getUrl();
        // BigBinaryRequest writes the downloaded body into the given file and yields an
        // InputStream on success.
        spiceRequest = new BigBinaryRequest(
                source,request.getFile()
        );
        // execute returns at once; the outcome arrives later on the listener, which is why results
        // go back through the bridge instead of a return value.
        spiceManager.execute(spiceRequest,

                new BaseRequestListener<InputStream>(context) {
                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        request.sendException(spiceException);
                    }

                    @Override
                    public void onRequestSuccess(InputStream inputStream) {
                        request.sendInputStream(inputStream);
                    }
                }
        );
    }

    @Override
    public void cancel() {
        spiceManager.cancel(spiceRequest);
    }
}
