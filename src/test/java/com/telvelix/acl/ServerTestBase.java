/*
 * Gives every Robolectric test a fresh application Context, token storage, temporary voicemail
 * folder and running StubServer, plus a SpiceManager bound to AclServicer, all started before the
 * test and stopped after it. run and failure both go through await, which executes the request and
 * pumps the main looper until a listener records either the result or the SpiceException.
 */
package com.telvelix.acl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.telvelix.acl.common.BaseRequestListener;
import com.telvelix.acl.common.SharedPreferencesAuthTokenStorage;
import com.telvelix.vvm.acl.AclServicer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stub.server.StubServer;

/** Starts the server stand-in and a SpiceManager on AclServicer, and runs requests as the app does. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected Context context;
    protected SharedPreferencesAuthTokenStorage tokens;
    protected File voicemails;
    protected StubServer server;
    /**
     * JUnit builds a new instance for each test, so each test gets its own manager, which is
     * started against the Context in startServer.
     */
    protected SpiceManager spiceManager = new SpiceManager(AclServicer.class);

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        tokens = new SharedPreferencesAuthTokenStorage(context);
        // The folder is handed to StubServer, so tests can place voicemail files in it and have
        // them listed.
        voicemails = folder.newFolder("voicemails");
        server = new StubServer(voicemails).start();
        // Started last, once the server is running, so requests have something to answer them.
        spiceManager.start(context);
    }

    @After
    public void stopServer() {
        spiceManager.shouldStop();
        server.stop();
    }

    /** The request's result; fails if the request failed. */
    @SuppressWarnings("unchecked")
    protected <T> T run(SpiceRequest<T> request) throws Exception {
        Object outcome = await(request);
        if (outcome instanceof SpiceException) {
            // The cause is kept so that the test report shows why the request failed.
            throw new AssertionError("request failed", ((SpiceException) outcome).getCause());
        }
        return (T) outcome;
    }

    /** What made the request fail; fails if it succeeded. */
    protected Throwable failure(SpiceRequest<?> request) throws Exception {
        Object outcome = await(request);
        assertTrue("expected a failure, got " + outcome, outcome instanceof SpiceException);
        return ((SpiceException) outcome).getCause();
    }

    private <T> Object await(SpiceRequest<T> request) throws Exception {
        // Single-element arrays let the anonymous listener write back into these final locals.
        final Object[] outcome = new Object[1];
        final boolean[] done = new boolean[1];
        spiceManager.execute(request, new BaseRequestListener<T>(context) {
            @Override
            public void onRequestSuccess(T result) {
                outcome[0] = result;
                done[0] = true;
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                outcome[0] = e;
                done[0] = true;
                // The base listener still receives the failure, so its own handling runs as well.
                super.onRequestFailure(e);
            }
        });
        // Idles the main looper so that callbacks posted there can run. The request gets up to 20
        // seconds in 10 ms steps, and if no answer has come by then the assertion below fails.
        for (long end = System.currentTimeMillis() + 20000; !done[0] && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no answer", done[0]);
        return outcome[0];
    }
}
