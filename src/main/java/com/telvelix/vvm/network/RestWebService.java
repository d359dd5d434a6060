/*
 * A started Service that runs one HTTP request per accepted start on a background AsyncTask and
 * reports the outcome through a PendingIntent taken from the caller's extras. The start intent
 * carries a ServiceCall under "serviceCall", optional parameters under "params" and the callback
 * under "Intent". The task maps the call to a URL, adds an access token, sends a GET or a form
 * POST, and returns a RequestStatus ordinal as the result code, with the body text as an extra on
 * success. The volatile isDownloadInProgress flag lets only one request run: onStartCommand sets
 * it, and onDestroy or an early return clears it. When the request finishes, the task calls the
 * service's onDestroy itself to clear the flag and the static task reference.
 */
package com.telvelix.vvm.network;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import com.telvelix.vvm.FpVoicemailSystem.TokenUtil;
import com.telvelix.vvm.SettingsManager;
import com.telvelix.vvm.utils.Log;
import com.telvelix.vvm.utils.MyUtils;
import com.telvelix.vvm.utils.SerializableNameValuePair;
import com.google.firebase.perf.network.FirebasePerfHttpClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class RestWebService extends Service {

    /**
     * Kept static so onDestroy can reach the running task; cancel(false) only marks it cancelled
     * and does not interrupt doInBackground, which runs to its end.
     */
    private static AsyncTask<Intent, Void, Void> networkAsyncTask;

    /**
     * List of available service requests.
     */
    public enum ServiceCall {
        /**
         * doInBackground checks only for the string "GET"; any other type, such as VM_CUSTOM's
         * "POST", takes the form-POST path.
         */
        CHECK_ENTITLEMENT_VM("GET"),
        ADD_SERVICE_VM("GET"),
        VM_SUMMARY("GET"),
        VM_DELETE("GET"),
        VM_CUSTOM("POST"),
        FETCH_VVM_PROMO("GET");


        private String requestType;

        ServiceCall(String requestType) {
            this.requestType = requestType;
        }

        public String getRequestType() {
            return requestType;
        }
    }


    /**
     * List of possible response data types
     */

    public enum ResponseDataType {
        /**
         * The constant names serve as extra keys in the success intent, and each reply sets one of
         * them.
         */
        JSON_STRING, XML_STRING
    }

    /**
     * List of possible response status types
     */

    public enum RequestStatus {
        /**
         * Callbacks send ordinal() as the result code, so the declared order is what receivers
         * see: SUCCESS is 0, NOT_FOUND_ERROR 6, TOKEN_REJECTED 8, GENERAL_ERROR 9. Inserting or
         * reordering constants changes those codes.
         */
        SUCCESS, URL_ERROR, IO_ERROR, JSON_ERROR, TIME_OUT_ERROR, CONNECTION_ERROR, NOT_FOUND_ERROR, DOWNLOAD_ERROR, TOKEN_REJECTED, GENERAL_ERROR,
        PERMISSION_ERROR, MISSING_SD_CARD_ERROR, MEMORY_FULL_ERROR
    }

    /**
     * Used only for ADD_SERVICE_VM; the other calls spell the host inside getUrlForServiceCall.
     */
    public static final String PATH_BASE_FP_API = "https://api.voicemail-service.example";

    /**
     * These path parts are public and not final, so any reassignment changes every URL built after
     * it.
     */
    public static String PATH_USER_ENTITLED = "user/entitled";
    public static String PATH_VOICEMAIL = "Voicemail?";
    public static String PATH_VM_CUSTOM = "phone/vmcustom";
    public static String PATH_VM_PROMO = "phone/offer/voicemail/1";
    public static String PATH_VM_SUMMARY = "vm/summary";
    public static String PATH_VM_DELETE = "vm/delete";
    /**
     * Shared between the main thread (onStartCommand, onDestroy) and the background task, which
     * also clears it on its early returns; volatile makes each write visible across threads.
     */
    public static volatile boolean isDownloadInProgress;

    public RestWebService() {
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.i("RestWebService", "onStartCommand()");
        // A start that arrives while the flag is set is dropped, not queued. Its intent is never
        // run and its PendingIntent never fires. The flag is set here, on the thread that checks
        // it, so two starts close together cannot both pass the check.
        if (!isDownloadInProgress) {
            isDownloadInProgress = true;
            networkAsyncTask = new NetworkAsyncTask().execute(intent);
        }
        // A restart of the service can pass a null intent, which doInBackground turns away with no
        // callback.
        return Service.START_STICKY_COMPATIBILITY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isDownloadInProgress = false;
        if (networkAsyncTask != null) {
            // The task also reaches this code after each reply; clearing the flag above is what
            // lets the next start through, and dropping the reference lets a later task replace
            // it.
            networkAsyncTask.cancel(false);
            networkAsyncTask = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service works only through start intents.
        return null;
    }

    private class NetworkAsyncTask extends AsyncTask<Intent, Void, Void> {

        /**
         * Both values are in milliseconds: 16 s to connect and 40 s of read silence. Going past
         * them raises the ConnectTimeoutException and SocketTimeoutException handled below.
         */
        private static final int TIME_OUT_SOCKET = 40000;
        private static final int TIME_OUT_CONNECTION = 16000;
        HttpClient httpclient;
        PendingIntent pendingIntent;

        private NetworkAsyncTask() {
            // Each task builds its own client, so no connection state carries over between
            // requests.
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, TIME_OUT_CONNECTION);
            HttpConnectionParams.setSoTimeout(httpParams, TIME_OUT_SOCKET);
            httpclient = new DefaultHttpClient(httpParams);
        }

        @Override
        protected Void doInBackground(Intent... params) {
            Log.i("RestWebService", "doInBackground()");
            HttpResponse response;
            Intent requestIntent = params[0];
            // The early returns before the request clear the flag themselves but send no callback.
            if (requestIntent == null) {
                Log.wtf("Missing intent with request.");
                isDownloadInProgress = false;
                return null;
            }
            Bundle extras = requestIntent.getExtras();
            // An empty bundle is treated the same as a missing one.
            if (extras == null || extras.keySet().isEmpty()) {
                Log.wtf("Missing bundle extras with request.");
                isDownloadInProgress = false;
                return null;
            }

            ServiceCall requestServiceCall;
            try {
                // A value of another type under "serviceCall" throws and is caught here; an absent
                // key yields null, handled below.
                requestServiceCall = (ServiceCall) extras.getSerializable("serviceCall");
            } catch (Exception e) {
                Log.e("Exception thrown while checking for service call!!!", e);
                isDownloadInProgress = false;
                return null;
            }

            if (requestServiceCall == null) {
                Log.wtf("There was no service call!!!");
                isDownloadInProgress = false;
                return null;
            }

            try {
                // An absent "Intent" extra leaves pendingIntent null, and both send methods then
                // skip the callback; only a value of the wrong type ends the task here.
                pendingIntent = (PendingIntent) extras.get("Intent");
            } catch (Exception e) {
                Log.w("There was no intent in the request");
                isDownloadInProgress = false;
                return null;
            }

            Log.i("Calling to create URL for service call " + requestServiceCall.name());

            String url = getUrlForServiceCall(requestServiceCall);

            Log.i("Calling to get valid token.");
            // The token is fetched on the background thread for each request and goes into the
            // query string for GET and POST alike.
            String accessToken = TokenUtil.getCurrentTokenFromProvider(getApplicationContext());

            StatusLine status;
            try {
                if ("GET".equals(requestServiceCall.getRequestType())) {
                    List<SerializableNameValuePair> paramsArray = (ArrayList<SerializableNameValuePair>) extras.getSerializable("params");
                    if (paramsArray == null) {
                        paramsArray = new ArrayList<SerializableNameValuePair>();
                    }
                    paramsArray.add(new SerializableNameValuePair("accessToken", accessToken));
                    paramsArray.add(new SerializableNameValuePair("appIdVersion", "vv." + MyUtils.getAppVersionName(RestWebService.this)));
                    url = addParamsToQueryString(url, paramsArray);
                    HttpGet httpGet = new HttpGet(url);
                    httpGet.addHeader("Accept", "application/json");
                    response = FirebasePerfHttpClient.execute(httpclient, httpGet);
                } else {
                    // For POST the query string holds only the token, and the caller's "params"
                    // become url-encoded form fields in the body. Without a "params" list the loop
                    // below throws, and the Throwable branch reports GENERAL_ERROR.
                    final List<SerializableNameValuePair> queryParams = new ArrayList<>(2); 
                    queryParams.add(new SerializableNameValuePair("accessToken", accessToken));
                    url = addParamsToQueryString(url, queryParams);
                    final List<NameValuePair> formParams = new ArrayList<>();
                    final List<SerializableNameValuePair> multiPartParameters = (ArrayList<SerializableNameValuePair>) extras.getSerializable("params");
                        for (SerializableNameValuePair pair : multiPartParameters) {
                        formParams.add(new BasicNameValuePair(pair.getName(), pair.getValue()));
                    }
                    final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formParams);
                    final HttpPost httppost = new HttpPost(url);
                    httppost.addHeader("Accept", "application/json");
                    entity.setContentEncoding("UTF-8");
                    entity.setContentType("application/x-www-form-urlencoded");
                    httppost.setEntity(entity);
                    response = FirebasePerfHttpClient.execute(httpclient, httppost);
                }
                status = response.getStatusLine();
            } catch (SocketTimeoutException e) {
                // Each failure sends its status first and then calls onDestroy to free the flag.
                // The three specific types must come before Throwable, which takes everything
                // else, including encoding errors.
                Log.w("SocketTimeoutException", e);
                sendCallbackMessage(pendingIntent, RequestStatus.TIME_OUT_ERROR);
                onDestroy();
                return null;
            } catch (ConnectTimeoutException e) {
                Log.w("ConnectTimeoutException", e);
                sendCallbackMessage(pendingIntent, RequestStatus.CONNECTION_ERROR);
                onDestroy();
                return null;
            } catch (UnknownHostException e) {
                // An unknown host, as when the name cannot be resolved, is reported the same way
                // as a connect timeout.
                Log.w("ConnectTimeoutException", e);
                sendCallbackMessage(pendingIntent, RequestStatus.CONNECTION_ERROR);
                onDestroy();
                return null;
            } catch (Throwable e) {
                Log.w("Throwable", e);
                sendCallbackMessage(pendingIntent, RequestStatus.GENERAL_ERROR);
                onDestroy();
                return null;
            }
            /* Receive Response */
            if (status != null && status.getStatusCode() == HttpStatus.SC_OK) {
                // Only a 200 reads the body; any other code, including other 2xx codes, goes to
                // the else branch.
                HttpEntity entity = null;
                String responseText = null;
                try {
                    entity = response.getEntity();
                    // The whole body is read into a String, and consumeContent then releases the
                    // connection. An IOException in either step yields IO_ERROR and no body.
                    responseText = EntityUtils.toString(entity);

                    entity.consumeContent();
                } catch (IOException e) {
                    e.printStackTrace();
                    sendCallbackMessage(pendingIntent, RequestStatus.IO_ERROR);
                    onDestroy();
                    return null;
                }

                Log.i("responseText: " + responseText);

                // XML_STRING stays the key only when the body text is null, and the callback then
                // gets a null value under it.
                String dataTypeKey = ResponseDataType.XML_STRING.name();

                // Any non-null response body is reported as JSON
                if (responseText != null) {
                    try {
                        dataTypeKey = ResponseDataType.JSON_STRING.name();
                    } catch (Exception e) {
                        Log.i("Exception", e.getMessage());
                    }
                }

                // The SUCCESS callback (code 0) carries the body under the JSON_STRING key and is
                // sent before onDestroy clears the flag; the non-200 branch below clears the flag
                // first.
                Intent returnIntent = new Intent();
                returnIntent.putExtra(dataTypeKey, responseText);
                sendCallbackMessageWithResponse(pendingIntent, RequestStatus.SUCCESS, returnIntent);
                onDestroy();
                MyUtils.closeProgressBarDialog();
            } else {
                try {
                    // Reached with a non-null status from the try above. A missing entity (as on
                    // 204) or a failing close is logged, and the callback is still sent.
                    int statusCode = status.getStatusCode();
                    Log.i("Status is: " + statusCode + ": " + status.getReasonPhrase());
                    try {
                        // Closing the body stream frees the connection before the status is
                        // reported.
                        response.getEntity().getContent().close();
                    } catch (Exception e) {
                        Log.w("Caught Exception while trying to close connection.", e);
                    }
                    onDestroy();
                    MyUtils.closeProgressBarDialog();
                    // Example: 401 gives TOKEN_REJECTED (code 8), 404 gives NOT_FOUND_ERROR (6),
                    // and 500 or any 3xx gives GENERAL_ERROR (9).
                    switch (statusCode) {
                        case HttpStatus.SC_UNAUTHORIZED:
                            sendCallbackMessage(pendingIntent, RequestStatus.TOKEN_REJECTED);
                            break;
                        case HttpStatus.SC_NOT_FOUND:
                            sendCallbackMessage(pendingIntent, RequestStatus.NOT_FOUND_ERROR);
                            break;
                        default:
                            sendCallbackMessage(pendingIntent, RequestStatus.GENERAL_ERROR);
                            break;
                    }
                } catch (Exception e) {
                    // Reached only for exceptions outside the inner close attempt; it logs and
                    // sends no callback.
                    Log.w("Caught Exception while trying to close connection.", e);
                }
            }
            return null;
        }

        private void sendCallbackMessage(PendingIntent pendingIntent, RequestStatus requestStatus) {
            if (pendingIntent != null) {
                try {
                    // Only the result code is sent, with no extras, so receivers read the status
                    // from the code alone.
                    pendingIntent.send(requestStatus.ordinal());
                } catch (PendingIntent.CanceledException e) {
                    Log.w("PendingIntent was canceled before sending status message " + requestStatus.name(), e);
                }
            }
        }

        private void sendCallbackMessageWithResponse(PendingIntent pendingIntent, RequestStatus requestStatus, Intent intent) {
            if (pendingIntent != null) {
                try {
                    // The intent's extras are filled into the PendingIntent's own intent when it
                    // is sent, which is how the body text reaches the receiver.
                    pendingIntent.send(getApplicationContext(), requestStatus.ordinal(), intent);
                } catch (PendingIntent.CanceledException e) {
                    Log.w("PendingIntent was canceled before sending status message " + requestStatus.name(), e);
                }
            }
        }

        private String createPath(String... elements) {
            final StringBuilder builder = new StringBuilder();
            // Each element gets a leading '/', so createPath("a", "b") gives "/a/b" and no
            // arguments give an empty string.
            for (String element : elements) {
                builder.append('/').append(element);
            }
            return builder.toString();
        }

        /**
         * Values are URL encoded as UTF-8 (a null value as "null"). A URL with no '?' gets "/?" first;
         * PATH_VOICEMAIL already ends in '?', so nothing is added before the first pair. Example:
         * ".../vm/summary" with a=1,b=2 gives ".../vm/summary/?a=1&b=2".
         */
        private String addParamsToQueryString(String url, List<SerializableNameValuePair> params) throws UnsupportedEncodingException {
            final StringBuilder builder = new StringBuilder();
            builder.append(url);
            if (!url.contains("?")) {
                if (!url.endsWith("/")) {
                    builder.append("/");
                }
                builder.append("?");
            }
            // Names are appended as given and only values are encoded, so names must already be
            // URL-safe.
            boolean isFirst = true;
            for (SerializableNameValuePair pair : params) {
                if (isFirst) {
                    builder.append(pair.getName());
                    builder.append("=");
                    builder.append(URLEncoder.encode(String.valueOf(pair.getValue()), "UTF-8"));
                } else {
                    builder.append("&");
                    builder.append(pair.getName());
                    builder.append("=");
                    builder.append(URLEncoder.encode(String.valueOf(pair.getValue()), "UTF-8"));
                }
                isFirst = false;
            }
            return builder.toString();
        }

        private String getUrlForServiceCall(ServiceCall requestServiceCall) {
            String urlString = "https:/";
            switch (requestServiceCall) {

                case ADD_SERVICE_VM:
                    SettingsManager settingsManager = new SettingsManager(RestWebService.this);
                    // The stored setting is appended to the base with no '/' added, and this case
                    // replaces the "https:/" prefix entirely.
                    urlString = PATH_BASE_FP_API + settingsManager.getSetting("message_db_status", "vvm_purchase_url");
                    break;
                case CHECK_ENTITLEMENT_VM:
                    // PATH_VOICEMAIL ends in '?', giving …/api/user/entitled/Voicemail?, so
                    // addParamsToQueryString adds its pairs without "/?".
                    urlString += createPath("api.voicemail-service.example/api", PATH_USER_ENTITLED, PATH_VOICEMAIL);
                    break;

                case VM_CUSTOM:
                    urlString += createPath("api.voicemail-service.example/api", PATH_VM_CUSTOM);
                    break;
                case FETCH_VVM_PROMO:
                    urlString += createPath("api.voicemail-service.example/api", PATH_VM_PROMO);
                    break;
                case VM_SUMMARY:
                    urlString += createPath("api.voicemail-service.example/api", PATH_VM_SUMMARY);
                    break;
                case VM_DELETE:
                    urlString += createPath("api.voicemail-service.example/api", PATH_VM_DELETE);
                    break;
            }
            return urlString;
        }
    }
}
