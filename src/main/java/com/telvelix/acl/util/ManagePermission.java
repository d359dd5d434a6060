/*
 * Drives the runtime request flow for one Android permission, with subclasses supplying the
 * activity and the permission check and overriding hook methods to react to each step. exe checks
 * the permission, may show a rationale dialog, and asks an IManagePermissionWrapper to make the
 * request under a fresh random request code. The system's answer must then be passed to Catch,
 * which matches that code, stores the result in shared preferences and calls Granted or Rejected.
 * Dialogs do not block, so outcomes that depend on the user arrive through hooks after exe has
 * returned.
 */
package com.telvelix.acl.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

import com.telvelix.acl.R;

import java.util.Random;

public abstract class ManagePermission {

    private String myPermission;
    private IManagePermissionWrapper myPermissionsAdapter;
    /**
     * Set anew by each exe call; Catch ignores results whose code differs, so only the latest
     * request is handled.
     */
    private int request_code_ask_permissions;

    public ManagePermission(String permission) {
        myPermission = permission;
    }

    /**
     * Static, so all instances share one package name; OpenAppInfo builds its settings URI from
     * it, so setPackageName must run before that dialog is used.
     */
    static String ourPackageName;

    public static void setPackageName(String packageName) {
        ourPackageName = packageName;
    }

    public static String getPackageName() {
        return ourPackageName;
    }

    public void setWrapper(IManagePermissionWrapper adapter) {
        myPermissionsAdapter = adapter;
    }

    public String getPermissionName() {
        return AndroidPermission.humanName(getActivity(), myPermission);
    }

    public void check() {
        onCheck(hasPermission());
    }

    public boolean hasPermission() {
        return (checkSelfPermission(myPermission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Prefers the adapter given to setWrapper; otherwise the activity itself must implement
     * IManagePermissionWrapper, or each request step fails with an exception.
     */
    public IManagePermissionWrapper getWrapper() throws Exception {
        if (null != myPermissionsAdapter) {
            return myPermissionsAdapter;
        } else {
            if (getActivity() instanceof IManagePermissionWrapper) {
                return (IManagePermissionWrapper) getActivity();
            } else {
                throw new Exception("Need to implement IManagePermissionsWrapper");
            }
        }
    }

    public void exe() throws Exception {
        // nextInt(Short.MAX_VALUE) yields 0 to 32766, keeping the code within 16 bits.
        request_code_ask_permissions = (new Random()).nextInt(Short.MAX_VALUE);

        onExe();
        int permissionCheck = checkSelfPermission(myPermission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            onCurrentlyDenied();
            // A doRequest override returning false stops the flow here, skipping onExitExe as
            // well.
            if (!doRequest()) {
                return;
            }
            // The wrapper decides whether a rationale is due; if so, the request is made only
            // after the user presses OK in the dialog.
            if (getWrapper().shouldShowRequestPermissionRationale(myPermission)) {
                onDisplayingRationale();
                showMessageOKCancel(RelationalExplaination(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener serves both buttons, so which tells OK from
                                // Cancel; an exception from the request is only printed.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        onAttemptingToRequest();
                                        try {
                                            getWrapper().requestPermissionsCall(new String[]{myPermission},
                                                    request_code_ask_permissions);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Permission not granted
                                        Denied();
                                        NoAccess();
                                }
                            }
                        });

            } else {
                // No rationale is due, so the request goes out directly; a wrapper exception here
                // propagates out of exe and onExitExe is not reached.
                onAttemptingToRequest();
                getWrapper().requestPermissionsCall(new String[]{myPermission},
                        request_code_ask_permissions);
            }
        } else {
            Granted();
        }
        // Runs as soon as the dialog or request has been started, before the user answers.
        onExitExe();
    }

    /**
     * Takes the arguments of the activity's permission-result callback; only grantResults[0] is
     * read because exe requests a single permission. An empty permissions array shows the app-info
     * dialog instead of recording a result.
     */
    public void Catch(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == request_code_ask_permissions) {
            if (permissions.length == 0) {
                OpenAppInfo();
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setState(true);
                Granted();
            } else {
                setState(false);
                Rejected();
                NoAccess();
            }
        }

    }

    /**
     * Reads the last result stored by Catch under the permission name in the "permissions"
     * preferences, or false if none is stored.
     */
    public boolean getState() {
        return getActivity().getSharedPreferences("permissions", Context.MODE_PRIVATE).getBoolean(myPermission, false);
    }

    public boolean setState(boolean granted) {
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("permissions", Context.MODE_PRIVATE).edit();
        editor.putBoolean(myPermission, granted);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // getState sees the new value immediately.
        editor.apply();
        return granted;
    }

    public String DeniedMessaged() {
        return "You cannot use the selected feature";
    }

    public String RelationalExplaination() {
        return getActivity().getString(R.string.a_permission_is_needed);
    }

    public String getAppInfoPermissionsNeeded() {
        return getPermissionName();
    }

    public void OpenAppInfo() {
        OpenAppInfo(null);
    }

    /**
     * continueTo runs for either button before the settings check, and only OK opens the app
     * details screen.
     */
    public void OpenAppInfo(final DialogInterface.OnClickListener continueTo) {
        showMessageOKCancel(getActivity().getString(R.string.app_info_permissions, getAppInfoPermissionsNeeded()),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (null != continueTo) {
                            continueTo.onClick(dialog, which);
                        }
                        if (which != DialogInterface.BUTTON_POSITIVE) {
                            return;
                        }

                        Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
                        myAppSettings.setData(Uri.parse("package:" + getPackageName()));
                        getActivity().startActivity(myAppSettings);
                    }
                });
    }


    /**
     * Non-cancelable, so back presses and outside taps do not dismiss it; an exception while
     * building or showing is printed, and then no listener runs.
     */
    public void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        try {
            new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, okListener)
                    .setNegativeButton(android.R.string.cancel, okListener)
                    .setCancelable(false)
                    .create()
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean doRequest() {
        return true;
    }

    public abstract Activity getActivity();

    public void onCurrentlyDenied() {
    }

    public void onExe() {
    }

    public void onExitExe() {
    }

    public void onCheck(boolean hasPermission) {
    }

    public void onDisplayingRationale() {
    }

    public void onAttemptingToRequest() {
    }

    public void Granted() {
    }

    public void Denied() {
    }

    /**
     * hasPermission and exe compare the result with PackageManager.PERMISSION_GRANTED, so an
     * implementation must return that value for a held permission.
     */
    public abstract int checkSelfPermission(String myPermission);

    public void NoAccess() {
    }

    public void Rejected() {
    }

    public void onAttemptFailed() {
    }

    private Handler myHandler;
    /**
     * Calls the onNoResponseCatcher hook when run.
     */
    Runnable myResponse = new Runnable() {
        @Override
        public void run() {
            onNoResponseCatcher();
        }
    };

    public void onNoResponseCatcher() {
    }
}
