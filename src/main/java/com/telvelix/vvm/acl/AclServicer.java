/*
 * Configures the request service for the account library. onCreate builds one TelveLix REST client
 * and one token store, and prepareRequest hands them to each request before it runs, according to
 * the interfaces the request implements. Requests that need authorization get a shared authorizer.
 * It asks the screen set through setActivity for a sign-in, and it answers null when no screen is
 * set or any step throws.
 */
package com.telvelix.vvm.acl;

import android.app.Activity;

import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.telvelix.acl.TelveLix;
import com.telvelix.acl.common.AppIdVersionRequestInterceptor;
import com.telvelix.acl.common.AuthTokenStorage;
import com.telvelix.acl.common.Authorizer;
import com.telvelix.acl.common.SharedPreferencesAuthTokenStorage;
import com.telvelix.acl.common.TelveLixErrorHandler;
import com.telvelix.acl.requests.auth.AuthorizedRequest;
import com.telvelix.acl.requests.auth.AuthorizingRequest;
import com.telvelix.acl.requests.auth.TokenBasedRequest;
import com.telvelix.acl.util.DeviceIdUtil;
import com.telvelix.vvm.FpVoicemailSystem.Interaction.DialogUtil;
import com.telvelix.vvm.R;

import java.util.concurrent.Callable;

import retrofit.RestAdapter;
import retrofit.converter.JacksonConverter;

/**
 * The app's SpiceService: runs the account library's requests against the TelveLix API, with the
 * tokens kept in the preferences file the app reads.
 */
public class AclServicer extends SpiceService {

    /**
     * Static, so setActivity and the static authorizer share it; the screen is fetched anew at
     * each authorization.
     */
    private static Callable<Activity> activity;

    private TelveLix telveLix;
    private AuthTokenStorage authTokenStorage;

    /**
     * The screen on which a sign-in is asked for when the stored tokens are refused.
     */
    public static void setActivity(Callable<Activity> activity) {
        AclServicer.activity = activity;
    }

    /**
     * Reads activity at call time, so a later setActivity also takes effect for requests prepared
     * earlier.
     */
    private static final Authorizer AUTHORIZER = new Authorizer() {
        @Override
        public AuthorizingRequest authorize() {
            try {
                Activity current = activity == null ? null : activity.call();
                return current == null ? null : DialogUtil.doLoginRequestWithLock(current);
            } catch (Exception e) {
                return null;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The interceptor adds an app id of "vv." plus the app's version name to every request.
        telveLix = new RestAdapter.Builder()
                .setEndpoint(getString(R.string.acl_api_base))
                .setConverter(new JacksonConverter())
                .setErrorHandler(new TelveLixErrorHandler())
                .setRequestInterceptor(new AppIdVersionRequestInterceptor("vv." + DeviceIdUtil.getAppVersionName(this)))
                .build()
                .create(TelveLix.class);
        authTokenStorage = new SharedPreferencesAuthTokenStorage(this);
    }

    @Override
    public void prepareRequest(SpiceRequest<?> request) {
        // The checks are independent, because one request can match several of these types and
        // needs each setting.
        if (request instanceof RetrofitSpiceRequest) {
            ((RetrofitSpiceRequest) request).setService(telveLix);
        }
        // Token-based requests get the stored tokens, plus the client login and secret from string
        // resources.
        if (request instanceof TokenBasedRequest) {
            TokenBasedRequest<?> tokenBasedRequest = (TokenBasedRequest<?>) request;
            tokenBasedRequest.setAuthTokenStorage(authTokenStorage);
            tokenBasedRequest.setLogin(getString(R.string.acl_client_login));
            tokenBasedRequest.setSecret(getString(R.string.acl_client_secret));
        }
        if (request instanceof AuthorizedRequest) {
            ((AuthorizedRequest<?>) request).setAuthorizer(AUTHORIZER);
        }
    }
}
