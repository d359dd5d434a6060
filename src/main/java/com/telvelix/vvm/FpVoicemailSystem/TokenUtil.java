/*
 * Obtains an OAuth access token either by device SIM identification or by username and password,
 * and reports the outcome through a Passable that receives the token string or the FAILURE
 * constant. The SIM path first secures READ_PHONE_STATE on API 23 and above, then chains three
 * spice requests: identify both SIMs, authenticate with the SIM flagged fpop, and fetch account
 * info whose id and phone number go to shared preferences. Both paths can cache the token in a
 * static field and record in preferences which login kind was used.
 */
package com.telvelix.vvm.FpVoicemailSystem;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.telvelix.acl.common.BaseRequestListener;
import com.telvelix.acl.model.AccountInfo;
import com.telvelix.acl.model.OAuthToken;
import com.telvelix.acl.model.PhoneSimIdentification;
import com.telvelix.acl.model.SimInfo;
import com.telvelix.acl.requests.DeviceIdAuthRequest;
import com.telvelix.acl.requests.IdentificationRequestSim;
import com.telvelix.acl.requests.LoginPasswordAuthRequest;
import com.telvelix.acl.requests.PhoneAccountInfoRequest;
import com.telvelix.acl.util.AndroidPermission;
import com.telvelix.acl.util.DeviceIdUtil;
import com.telvelix.acl.util.ManageApiLevel;
import com.telvelix.acl.util.ManagePermission;
import com.telvelix.vvm.MainActivity;
import com.telvelix.vvm.R;
import com.telvelix.vvm.utils.Log;
import com.telvelix.vvm.utils.MyUtils;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;

public class TokenUtil {

    //results of fetching a token.
    public interface FetchTokenResults {
        /**
         * Sent to callbacks in place of a token; since both outcomes arrive as strings, callers
         * must compare against this value to tell failure apart.
         */
        public String FAILURE = "FAILURE";
    }

    //provider metadata.
    private static final String PROTOCOL = "content:";
    private static final String CONTENT_PROVIDER_AUTHORITY = "com.telvelix.phone.provider";
    private static final String CONTENT_PROVIDER_AUTHORITY_OTT = "com.telvelix.ott.provider";
    private static final String USER_TABLE = "USER_TABLE";
    /**
     * Concatenates the content scheme, two slashes, the authority and the table name; the OTT
     * variant differs only in authority.
     */
    private static final String USER_TABLE_URI = PROTOCOL + "//" + CONTENT_PROVIDER_AUTHORITY + "/" + USER_TABLE;
    private static final String USER_TABLE_URI_OTT = PROTOCOL + "//" + CONTENT_PROVIDER_AUTHORITY_OTT + "/" + USER_TABLE;


    //permission required to read the device sims on API 23+.
    private static ManagePermission ourReadPermission;

    /**
     * Returns the wrapper built by the most recent SIM fetchToken call; null before the first
     * call.
     */
    public static ManagePermission getReadPermission() {return ourReadPermission; }

    /**
     * Writes the process-wide token that both fetchToken variants fill when cache is true; being
     * static, it is gone when the process ends.
     */
    public static void setCurrentToken(String token) {ourToken = token;}
    private static String ourToken ;
    /**
     * Returns the cached static token and ignores context; null until a cached fetch succeeds or
     * setCurrentToken is called.
     */
    public static String getCurrentTokenFromProvider(final Context context) {
        return ourToken;
    }


    /**
     * SIM login. The token or FAILURE reaches passable asynchronously, so nothing is delivered yet
     * when this method returns.
     */
    public static void fetchToken(final boolean cache, final Context context, final SpiceManager spiceManager, final Passable<Void, String> passable) {
        // identify both sim then try get token, then call passable.process with token string.

        final Runnable getToken = new Runnable() {
            @Override
            public void run() {
                // Asks for up to two SIM identifiers; later code treats a null sims[1] as a
                // single-SIM device when choosing the report type.
                final String sims[] = DeviceIdUtil.getDeviceSims(context, 2);


                spiceManager.execute(new IdentificationRequestSim(context, sims[0], sims[1]), new BaseRequestListener<PhoneSimIdentification>(context) {
                    @Override
                    public void onRequestSuccess(final PhoneSimIdentification identification) {
                        // The result is keyed by SIM identifier, so a SIM the server did not
                        // return gives null and is skipped below.
                        final Map<String, SimInfo> mapResult = identification.getResult();
                        final SimInfo firstSimInfo = mapResult.get(sims[0]);
                        final SimInfo secondSimInfo = mapResult.get(sims[1]);

                        String fpopSim = null;

                        // If neither SIM is fpop, or the result has no entry for it, fpopSim stays
                        // null and is still sent to DeviceIdAuthRequest.
                        if (firstSimInfo != null && firstSimInfo.isFpop()) fpopSim = sims[0];
                        else if (secondSimInfo != null && secondSimInfo.isFpop()) fpopSim = sims[1];

                        // Nested in the identification success so authentication only starts once
                        // the fpop SIM is known.
                        spiceManager.execute(new DeviceIdAuthRequest(context, fpopSim), new BaseRequestListener<OAuthToken>(context) {

                            @Override
                            public void onRequestSuccess(OAuthToken oAuthToken) {
                                // Caching before passable runs means code inside the callback can
                                // already read getCurrentTokenFromProvider.
                                if (cache) setCurrentToken(oAuthToken.getAccessToken());

                                if (sims[1] == null) {
                                    MyUtils.SendReport(context, "login_success", "type", "sim");
                                } else {
                                    MyUtils.SendReport(context, "login_success", "type", "dual-sim");
                                }

                                // The token is handed over before account info is requested, so
                                // stored username and phone may still hold earlier values while
                                // passable runs.
                                passable.process(oAuthToken.getAccessToken());

                                // Only a success handler is overridden, so on failure
                                // storeUserName and storePhone are not called and the stored
                                // values stay as they were.
                                spiceManager.execute(new PhoneAccountInfoRequest(), new BaseRequestListener<AccountInfo>(context) {
                                    @Override
                                    public void onRequestSuccess(final AccountInfo accountInfo) {
                                        storeUserName(context, accountInfo.getAccountId());
                                        storePhone(context, accountInfo.getPhoneNumber());
                                    }
                                });

                                // Records that the SIM path produced the current login; this runs
                                // after passable, whereas the password path stores its flag
                                // before.
                                TokenUtil.storeUseLogin(context, false);
                            }

                            @Override
                            public void onRequestFailure(SpiceException spiceException) {

                                try {
                                    // Looks two causes deep for a peer certificate verification
                                    // failure; a shorter cause chain throws NullPointerException,
                                    // which is caught below.
                                    if (spiceException.getCause().getCause() instanceof SSLPeerUnverifiedException) {
                                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                                        // Shows a non-cancelable dialog whose OK button restarts
                                        // MainActivity with an EXIT extra; this needs a context
                                        // able to show windows.
                                        alertDialog.setMessage(R.string.connection_terminated_dialog_text)
                                                .setCancelable(false)
                                                .setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                    public void onClick(final DialogInterface dialog, final int id) {
                                                        dialog.cancel();
                                                        final Intent intent = new Intent(context, MainActivity.class);
                                                        // CLEAR_TOP removes activities above an existing
                                                        // MainActivity so that instance receives the EXIT
                                                        // extra.
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                        intent.putExtra("EXIT", true);
                                                        context.startActivity(intent);
                                                    }
                                                });
                                        alertDialog.setTitle(R.string.connection_terminated_dialog_title);
                                        AlertDialog alert = alertDialog.create();
                                        alert.show();
                                    }
                                } catch(Resources.NotFoundException e) {}
                                catch(NullPointerException e){
                                    Log.d("ignore", " null looking for SSLPeerUnverifiedException");
                                }
                                finally{
                                    // finally makes sure callers get FAILURE whether the dialog
                                    // check finished, hit a caught exception, or threw anything
                                    // else.
                                    passable.process(FetchTokenResults.FAILURE);
                                }
                                // Same single/dual rule as on success: a null second SIM reports
                                // the plain sim type.
                                if (sims[1] != null)
                                    MyUtils.SendReport(context, "login_fail", "type", "dual-sim");
                                else
                                    MyUtils.SendReport(context, "login_fail", "type", "sim");

                                // Base failure handling runs last, after the callback and the
                                // report.
                                super.onRequestFailure(spiceException);
                            }
                        });

                    }

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        // Identification failed, so no authentication is tried; base handling runs
                        // first here and callers then get FAILURE.
                        super.onRequestFailure(spiceException);
                        passable.process(FetchTokenResults.FAILURE);

                    }
                });

            }
        };


        // Each SIM fetch replaces the shared wrapper, so getReadPermission returns the one bound
        // to the latest context and callback.
        ourReadPermission = null;
        ourReadPermission = new ManagePermission(AndroidPermission.READ_PHONE_STATE) {
            @Override
            @TargetApi(23)
            public int checkSelfPermission(String s) {
                // Context.checkSelfPermission exists only from API 23, hence the TargetApi
                // annotation; this path is reached from on23.
                return context.checkSelfPermission(s);
            }

            @Override
            public Activity getActivity() {
                // Requires the context given to fetchToken to be an Activity whenever this is
                // called, otherwise the cast throws ClassCastException.
                return ((Activity)context);
            }

            @Override
            public void Granted() {
                // Permission granted: runs the same identify-then-authenticate chain as the pre-23
                // path.
                getToken.run();
            }

            @Override
            public void NoAccess() {
                // On denial the device login cannot run, so callers get FAILURE after the message.
                String message = DeniedMessaged();

                // Positive calls OpenAppInfo; negative takes no action.
                showMessageOKCancel(message,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        OpenAppInfo();
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:

                                        break;
                                }
                            }
                        });
                // Sent right after the dialog is requested, regardless of which button the user
                // later presses.
                passable.process(FetchTokenResults.FAILURE);
            }
        };

        //ask for the permission on API 23+, otherwise fetch directly.
        new ManageApiLevel() {
            // Exceptions from the permission request (such as a missing permission and no
            // permission wrapper to ask for it) are printed, and callers get FAILURE.
            @Override
            public boolean on23() {
                try {
                    getReadPermission().exe();

                } catch (Exception e) {
                    e.printStackTrace();
                    passable.process(FetchTokenResults.FAILURE);
                }
                return true;
            }

            @Override
            public boolean fallback() {
                // Below API 23 the permission is granted at install time, so the chain runs
                // directly.
                getToken.run();
                return true;
            }
        }.doHighest();

    }

    /**
     * Password login: one authentication request with no SIM lookup or permission step; the token
     * or FAILURE again arrives asynchronously through passable.
     */
    public static void fetchToken(final boolean cache, final Context context, final SpiceManager spiceManager, final String userName, final String password, final Passable<Void, String> passable) {
        spiceManager.execute(new LoginPasswordAuthRequest(context, userName, password), new BaseRequestListener<OAuthToken>(context) {

            @Override
            public void onRequestSuccess(final OAuthToken oAuthToken) {
                if (cache) setCurrentToken(oAuthToken.getAccessToken());

                spiceManager.execute(new PhoneAccountInfoRequest(), new BaseRequestListener<AccountInfo>(context) {
                    @Override
                    public void onRequestSuccess(final AccountInfo accountInfo) {
                        storeUserName(context, accountInfo.getAccountId());
                        storePhone(context, accountInfo.getPhoneNumber());
                    }
                });

                // Stores use_login true before passable runs, so the callback already sees the
                // password login recorded.
                TokenUtil.storeUseLogin(context, true);
                passable.process(oAuthToken.getAccessToken());
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
               // Unlike the SIM path, callers hear of the failure before base handling runs.
               passable.process(FetchTokenResults.FAILURE);
                super.onRequestFailure(spiceException);
            }
        });

    }

    /**
     * All preference helpers share the private fpvvm file; apply updates the in-memory value at
     * once and writes to disk in the background.
     */
    public static void storeUserName(final Context context,final String userName) {
        SharedPreferences settings =
                context.getSharedPreferences("fpvvm", Context.MODE_PRIVATE);

        settings.edit().putString("username", userName).apply();
    }

    public static String loadUserName(final Context context) {
        SharedPreferences settings =
                context.getSharedPreferences("fpvvm", Context.MODE_PRIVATE);

        // null when no account id has ever been stored.
        return settings.getString("username", null);

    }

    public static void storePhone(final Context context,final String phone) {
        SharedPreferences settings =
                context.getSharedPreferences("fpvvm", Context.MODE_PRIVATE);
        settings.edit().putString("phone", phone).apply();
    }

    public static String loadPhone(final Context context) {
        SharedPreferences settings =
                context.getSharedPreferences("fpvvm", Context.MODE_PRIVATE);
        // null when no phone number has ever been stored.
        return settings.getString("phone", null);
    }

    public static void storeUseLogin(final Context context, final boolean useLogin) {
        SharedPreferences settings =
                context.getSharedPreferences("fpvvm", Context.MODE_PRIVATE);
        settings.edit().putBoolean("use_login", useLogin).apply();

    }

    public static boolean loadUseLogin(final Context context) {

        SharedPreferences settings =
                context.getSharedPreferences("fpvvm", Context.MODE_PRIVATE);
        // Defaults to false, so a device that never logged in reads as if the SIM path were used.
        return settings.getBoolean("use_login", false);

    }
}
