/*
 * Drives login through modal dialogs. A stored access token is reused when present; otherwise a
 * token fetch is tried without credentials. If that fetch fails, the user is asked for a username
 * and password, and a failed attempt brings up a retry dialog. Results reach the caller through a
 * Passable callback, which gets true on success and null when the user closes. A blocking variant
 * instead parks the calling thread on a lock until the user answers and returns a
 * LoginPasswordAuthRequest. A separate dialog explains cancelled or suspended accounts and offers
 * to open the account site with the current access token.
 */
package com.telvelix.vvm.FpVoicemailSystem.Interaction;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.telvelix.acl.common.SharedPreferencesAuthTokenStorage;
import com.telvelix.acl.model.AccountInfo;
import com.telvelix.acl.model.AccountStatusAndMessage;
import com.telvelix.acl.requests.LoginPasswordAuthRequest;
import com.telvelix.acl.util.reporting.RemoteReporting;
import com.telvelix.acl.util.AndroidUtil;
import com.telvelix.vvm.FpVoicemailSystem.Passable;
import com.telvelix.vvm.FpVoicemailSystem.TokenUtil;
import com.telvelix.vvm.R;
import com.octo.android.robospice.SpiceManager;

public class DialogUtil {
    /**
     * Shows a non-cancelable failure notice whose only button reopens the credential dialog with
     * the same callback. The user therefore cycles between the two dialogs until a login succeeds
     * or they close from the credential dialog.
     */
    static AlertDialog doLoginRequestFailure(final Context context, final SpiceManager spiceManager, final Passable<Void, Boolean> on_successful_result) {
        String retryTxt = context.getString(android.R.string.ok);
        String closeTxt = context.getString(android.R.string.cancel);

        AlertDialog alert = new AlertDialog.Builder(context).create();

        alert.setCancelable(false);

        alert.setMessage(context.getString(R.string.failed));
        alert.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.retry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doLoginRequest(context, spiceManager, on_successful_result);
            }
        });

        // Any exception from show() is logged, so a context that cannot display the dialog does
        // not crash the caller, and the dialog is still returned.
        try {
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return alert;
    }

    /**
     * Takes the fast path only when a non-empty token and a saved phone both exist: the token
     * becomes current and the callback gets true at once. If either is missing, the flow goes on
     * to the token fetch.
     */
    public static void doCheckTryDeviceIdThenLogin(final Context context, final SpiceManager spiceManager, final Passable<Void, Boolean> on_successful_result) {
        SharedPreferencesAuthTokenStorage tokenStorage = new SharedPreferencesAuthTokenStorage(context);
        String token = tokenStorage.getAccessToken();
        String phone = TokenUtil.loadPhone(context);

        if (token == null || token.equals("") || phone == null) {
            doTryDeviceIdThenLogin(context, spiceManager, on_successful_result);
        } else {
            TokenUtil.setCurrentToken(token);
            // Unlike doTryDeviceIdThenLogin, this path invokes the callback without a null check,
            // so callers must pass one.
            on_successful_result.process(true);
        }
    }

    public static void doTryDeviceIdThenLogin(final Context context, final SpiceManager spiceManager, final Passable<Void, Boolean> on_successful_result) {
        // The fetch reports the literal "FAILURE" when it fails. Any other string counts as
        // success, and its content is not used.
        TokenUtil.fetchToken(true, context, spiceManager,
                new Passable<Void, String>() {
                    @Override
                    public Void process(String response) {
                        if ("FAILURE".equals(response)) {
                            DialogUtil.doLoginRequest(context, spiceManager, on_successful_result);
                        } else {
                            if (on_successful_result != null)
                                on_successful_result.process(true);
                        }

                        return null;
                    }
                });
    }

    public static AlertDialog doLoginRequest(final Context context, final SpiceManager spiceManager, final Passable<Void, Boolean> on_successful_result) {
        // The username and password fields sit in a vertical layout that forms the dialog body.
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        final EditText username = new EditText(context);
        username.setHint(R.string.username);
        username.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        final EditText password = new EditText(context);
        password.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setHint(R.string.password);

        linearLayout.addView(username);
        linearLayout.addView(password);

        // Non-cancelable, so back presses and outside touches cannot dismiss it and the user must
        // choose login or close.
        final AlertDialog alert = new AlertDialog.Builder(context).setCancelable(false).setView(linearLayout).create();

        alert.setMessage(context.getString(R.string.login));

        String loginTxt = context.getString(R.string.login);
        String closeTxt = context.getString(R.string.close_app);

        alert.setButton(AlertDialog.BUTTON_POSITIVE, loginTxt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The spinner is also non-cancelable and stays up until the fetch callback
                // dismisses it.
                final ProgressDialog progressDialog = new ProgressDialog(context);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(context.getResources().getString(R.string.please_waiting_3p));
                try {
                    progressDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The fields are read when the button is pressed, so the fetch uses whatever they
                // hold at that moment.
                TokenUtil.fetchToken(true, context, spiceManager,
                        username.getText().toString(),
                        password.getText().toString(),
                        new Passable<Void, String>() {
                            @Override
                            public Void process(String response) {
                                progressDialog.dismiss();

                                // On failure the retry dialog is shown and a login_fail event
                                // tagged "manual" is reported. On success a login_success event is
                                // reported before the callback gets true.
                                if (response.equals("FAILURE")) {
                                    DialogUtil.doLoginRequestFailure(context, spiceManager, on_successful_result);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("type", "manual");
                                    RemoteReporting.singleton().report(context, "login_fail", bundle);
                                } else {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("type", "manual");
                                    RemoteReporting.singleton().report(context, "login_success", bundle);
                                    on_successful_result.process(true);
                                }
                                return null;
                            }
                        });
            }
        });

        alert.setButton(AlertDialog.BUTTON_NEGATIVE, closeTxt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passes null rather than false, so callbacks must use a null check to tell
                // closing apart from success.
                on_successful_result.process(null);
            }
        });

        // The dialog is shown only for an Activity context, posted through runOnUiThread so
        // callers on any thread can use it. For other contexts it is built and returned but never
        // shown.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        alert.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        return alert;
    }

    /**
     * Blocks the calling thread for up to 300000 ms (five minutes) while the dialog is shown on
     * the UI thread. Returns a request built from the entered credentials, or null if the user
     * closes (which also finishes the activity), the wait times out or is interrupted, or anything
     * throws. It must run off the UI thread. On the UI thread, runOnUiThread runs the task at
     * once, the Handler post queues the show behind the blocked thread, and the call returns null
     * after the timeout without the dialog ever appearing.
     */
    public static LoginPasswordAuthRequest doLoginRequestWithLock(final Activity context) {
        // Monitor shared between the waiting caller and the two button handlers; it orders the
        // handoff of the result.
        final Object pauser = new Object();

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        final EditText username = new EditText(context);
        username.setHint(R.string.username);
        username.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        final EditText password = new EditText(context);
        password.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setHint(R.string.password);

        linearLayout.addView(username);
        linearLayout.addView(password);

        try {
            // A one-element array lets the anonymous handlers store a result through a reference
            // captured as final.
            final LoginPasswordAuthRequest[] loginPasswordRef = new LoginPasswordAuthRequest[1];
            loginPasswordRef[0] = null;

            final Runnable showDialogTask = new Runnable() {
                @Override
                public void run() {
                    // The dialog is created inside the task so that its construction happens on
                    // the UI thread.
                    final AlertDialog alert = new AlertDialog.Builder(context).setCancelable(false).setView(linearLayout).create();

                    alert.setMessage(context.getString(R.string.login));

                    String loginTxt = context.getString(R.string.login);
                    String closeTxt = context.getString(R.string.close_app);

                    alert.setButton(AlertDialog.BUTTON_POSITIVE, loginTxt, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Both handlers write under the monitor, so the result is visible to
                            // the waiter when it wakes.
                            synchronized (pauser) {
                                loginPasswordRef[0] = new LoginPasswordAuthRequest(context, username.getText().toString(), password.getText().toString());
                                pauser.notify();
                            }
                        }
                    });

                    alert.setButton(AlertDialog.BUTTON_NEGATIVE, closeTxt, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            synchronized (pauser) {
                                loginPasswordRef[0] = null;
                                context.finish();
                                pauser.notify();
                            }
                        }
                    });

                    final Runnable showTask = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                alert.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };

                    // The Handler binds to the looper of the thread running this task, the UI
                    // thread, so the show is queued there as a later message.
                    new Handler().post(showTask);
                }
            };

            // The caller holds the monitor from before posting the task until wait() releases it.
            // No click handler can therefore notify before the wait begins, so the notification
            // cannot be lost.
            synchronized (pauser) {

                context.runOnUiThread(showDialogTask);

                try {
                    pauser.wait(300000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Still null here after a timeout, an interruption or the close button.
                return loginPasswordRef[0];
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns null with no dialog for an ACTIVE account. For CANCELLED or SUSPENDED it shows a
     * non-cancelable dialog with the status text and the error code.
     */
    public static AlertDialog doStatusResponse(final Context context, AccountInfo accountInfo) {
        final AccountStatusAndMessage.Status status = accountInfo.getAccountStatusAndMessage().getStatus();
        final int code = accountInfo.getAccountStatusAndMessage().getCode();

        int statusStringID = 0;
        switch (status) {
            case ACTIVE:
                return null;
            case CANCELLED:
                statusStringID = R.string.account_cancelled_msg;
                break;
            case SUSPENDED:
                statusStringID = R.string.account_suspended_msg;
                break;
        }

        String accountStatus = context.getString(statusStringID);
        String errorStr = context.getString(R.string.error_code);

        // Example: a code of 42 gives the status line, the visit-site line, a blank line, then the
        // error-code label followed directly by 42.
        String alertMsg = accountStatus + "\n" + context.getString(R.string.account_issue_visit_site) + "\n\n" + errorStr + String.valueOf(code);

        SharedPreferencesAuthTokenStorage preferencesAuthTokenStorage = new SharedPreferencesAuthTokenStorage(context);
        final String accessToken = preferencesAuthTokenStorage.getAccessToken();

        String okTxt = context.getString(android.R.string.ok);
        String cancelTxt = context.getString(android.R.string.cancel);
        // The opened address is the configured site plus "/?", followed by the access-token
        // parameter name, "=", and the stored token, so the token travels in the query string.
        final String url = context.getString(R.string.telvelix_url) + "/?";
        final String access_token = context.getString(R.string.access_token) + "=" + accessToken;
        // Keeping the Activity in an array lets both handlers finish it when the context is one.
        // For other contexts the buttons only open the site or dismiss the dialog.
        final Activity[] activity = new Activity[]{null};

        if (context instanceof Activity) {
            Activity act = (Activity) context;
            activity[0] = act;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false)
                .setTitle(R.string.account_status_issue_title)
                .setMessage(alertMsg)
                .setPositiveButton(okTxt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // A failure in OpenUrl is caught and logged, which also skips
                            // finishing the activity.
                            AndroidUtil.OpenUrl(context, url + access_token);

                            if (activity[0] != null)
                                activity[0].finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

        builder.setNegativeButton(cancelTxt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (activity[0] != null)
                    activity[0].finish();
            }
        });

        AlertDialog alert = builder.create();

        try {
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return alert;
    }

}
