/*
 * Main screen activity that hosts the voicemail fragment and ties the screen's lifecycle to the
 * request, entitlement and notification helpers. onCreate inflates the bound layout, makes sure
 * the message table exists, hands AclServicer a Callable that yields this activity, and styles the
 * recents entry and status bar according to API level. The SpiceManager runs from onStart to
 * onStop, and onResume and onStop mark the app as open or closed for NotificationIds. The
 * entitlement check either shows the paywall and finishes, or schedules setupVoicemailList. That
 * method checks external storage and then sends a RefreshVoicemailList request through the
 * activity's UriDelivery. The two static flags are written only through their static setters.
 */
package com.telvelix.vvm;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.telvelix.acl.model.Entitlement;
import com.telvelix.acl.util.ManageApiLevel;
import com.telvelix.vvm.FpVoicemailSystem.DataModels.VoiceMail;
import com.telvelix.vvm.FpVoicemailSystem.Interaction.PlayerUI;
import com.telvelix.vvm.FpVoicemailSystem.Interaction.VoiceMailFragment;
import com.telvelix.vvm.FpVoicemailSystem.MessageDB;
import com.telvelix.vvm.FpVoicemailSystem.Passable;
import com.telvelix.vvm.FpVoicemailSystem.UriPackage;
import com.telvelix.vvm.UriDeliverySystem.UriDelivery;
import com.telvelix.vvm.acl.AclServicer;
import com.telvelix.vvm.databinding.ActivityMainBinding;
import com.telvelix.vvm.utils.Log;
import com.telvelix.vvm.utils.MyUtils;
import com.telvelix.vvm.utils.NotificationIds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.octo.android.robospice.SpiceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class MainActivity extends AppCompatActivity {

    public enum RequestType {
        CHECK_VM_ENTITLEMENT,
        DOWNLOAD_VM,
        DELETE_ALL_VMS,
        DELETE_VM,
        CHECK_FOR_NEW_VMS,
        FETCH_VVM_PROMO,
        ORDER_VVM_SERVICE
    }

    public static final int MAX_NUMBER_OF_VOICEMAILS = 50;

    /**
     * Static, so its value is shared by every instance of the activity; only setEntitlement writes
     * it.
     */
    private static boolean hasEntitlement = false;

    /**
     * Boxed and null until setWaiting is first called, so unboxing it before then would throw a
     * NullPointerException.
     */
    private static Boolean isWaitingForPendingIntent;

    /**
     * Sets whether we are waiting for the aclsdk to return us a PendingIntent
     */
    public static void setWaiting(boolean isWaiting) {
        isWaitingForPendingIntent = isWaiting;
    }

    /**
     * Sets the fpop service entitlement.
     */
    public static void setEntitlement(boolean ent) {
        hasEntitlement = ent;
    }

    private List<VoiceMail> voicemails = new ArrayList<>();

    // menu
    private boolean multiSelectAvailable = false;
    private MenuItem menu_multiDelete = null;
    private MenuItem menu_selectAll = null;
    private MenuItem menu_unselectAll = null;
    private MenuItem myPermissions;

    private FirebaseAnalytics mFirebaseAnalytics;

    // player
    private PlayerUI playerUI = null;

    // request server response servicing
    private SpiceManager mySpiceManager = new SpiceManager(AclServicer.class);

    private UriDelivery myUriDelivery = null;

    // view binding
    private ActivityMainBinding myBinding;


    private VoiceMailFragment myVoiceMailFragment;
    private TextView voiceMailStatus_txt;
    private MessageDB messageDB;
    private BroadcastReceiver myNewVoicemailReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };
    private BroadcastReceiver myDownloadsFinishedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };
    private android.content.Intent RestWebServiceIntent;
    private BluetoothProfile.ServiceListener serviceListener;
    private BroadcastReceiver myBluetoothChange;

    private boolean myAwaitingLogin;

    @Override
    public void onBackPressed() {
        // The fragment handles back first; the activity's default back behavior runs only when the
        // fragment returns false.
        if (!myVoiceMailFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.telvelix.vvm.MainActivity");
        super.onCreate(savedInstanceState);

        // Built with a null context; personalKey returns this anonymous delivery object itself, so
        // each activity instance supplies a distinct key.
        myUriDelivery = new UriDelivery(null) {
            @Override
            public Object personalKey() {
                return this;
            }
        };


        getIntent().getBooleanExtra("from_noti", false);

        FirebaseAnalytics.getInstance(this);
        Log.d("Starting onCreate");

        // Must run before findFragmentById and setSupportActionBar, because both the fragment and
        // the toolbar come from this layout.
        myBinding = DataBindingUtil.setContentView(this, R.layout.activity_main);
        myVoiceMailFragment = (VoiceMailFragment) getSupportFragmentManager().findFragmentById(R.id.voicemail_fragment);

        setSupportActionBar(myBinding.toolbar);

        // create message table onCreate() in case we haven't yet
        messageDB = new MessageDB(this);
        messageDB.createMessageTableIfNotExists();
        messageDB.close();

        Bundle extras = getIntent().getExtras();

        // finish() does not return early, so the rest of onCreate still runs before the activity
        // closes.
        if (extras != null && extras.getBoolean("EXIT", false)) {
            finish();
        }

        // connect with AclServicer
        AclServicer.setActivity(new Callable<Activity>() {
            @Override
            public Activity call() throws Exception {
                return MainActivity.this;
            }
        });

        // on23 uses Context.getColor, available from API 23, while on21 uses Resources.getColor;
        // both store the color and then apply it through set.
        new ManageApiLevel() {
            int color = 0;

            @Override
            public boolean on23() {
                color = getColor(R.color.fp_recent_apps_background);
                set();
                return true;
            }

            @Override
            public boolean on21() {
                color = getResources().getColor(R.color.fp_recent_apps_background);
                set();
                return true;
            }

            private void set() {
                String title = getString(R.string.app_name);
                Bitmap mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_vvm);

                // Sets the title, icon and color shown for this task in the recent-apps screen.
                final ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(title, mBitmap, color);
                setTaskDescription(taskDescription);
                // change status bar color
                getWindow().setStatusBarColor(getResources().getColor(R.color.fp_recent_apps_background));
            }
        }.doHighest();
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    protected void onStart() {

        AppStartTrace.setLauncherActivityOnStartTime("com.telvelix.vvm.MainActivity");
        super.onStart();
        // The guard matters because onNewIntent calls onStart directly, which may happen while the
        // manager is already running.
        if (!mySpiceManager.isStarted())
            mySpiceManager.start(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Asks the manager to stop only if onStart actually started it.
        if (mySpiceManager.isStarted()) {
            mySpiceManager.shouldStop();
        }

        // A fresh NotificationIds is created on each call, so the open or closed state it records
        // must live outside the instance.
        NotificationIds nodi = new NotificationIds();
        nodi.setAppIsOpen(false);
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.telvelix.vvm.MainActivity");
        super.onResume();
        // Marks the app as open and clears the notification each time the screen returns to the
        // foreground.
        NotificationIds nodi = new NotificationIds();
        nodi.setAppIsOpen(true);
        nodi.clearNotification(this);
    }

    /**
     * This takes care of the entitlements
     */
    private void updateLocalEntitlement() {
        Log.d("Go to SplashActivity....");
        // A false result shows the paywall and finishes the activity; a true result posts
        // setupVoicemailList 50 ms later on the Looper of the thread running this callback.
        MyUtils.hasEntitlement(this, mySpiceManager, Entitlement.VOICEMAIL, new Passable<Void, Boolean>() {
            @Override
            public Void process(Boolean res) {
                if (!res) {
                    MyUtils.DisplayPaywall(MainActivity.this);
                    finish();
                } else {
                    // set up list if we have the entitlement
                    Handler myHandler = new Handler();
                    myHandler.postDelayed(new Runnable() {

                        public void run() {
                            setupVoicemailList();
                        }
                    }, 50);

                }

                return null;
            }
        });
        // A second check whose callback ignores the result and returns null.
        MyUtils.hasEntitlement(this, mySpiceManager, Entitlement.VOICEMAIL, new Passable<Void, Boolean>() {
            @Override
            public Void process(Boolean res) {
                return null;
            }
        });
    }

    /**
     * Sets up the voicemail list and checks the server for new messages
     */
    public void setupVoicemailList() {
        try {
            // The server check runs only when external storage is MEDIA_MOUNTED; otherwise a
            // cancelable dialog is shown and no request is sent.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                builder.setTitle(getString(R.string.cant_find_sd_card_dialog_title))
                        .setMessage(getString(R.string.cant_find_sd_card_dialog_text))
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                AlertDialog alert = builder.create();
                alert.show();
            } else {
                Log.d("Then checking server for new VMs");
                checkServerForNewVMs();
            }
        } catch (Exception e) {
            // Failures are logged as warnings and not rethrown, so the activity keeps running with
            // the list not refreshed.
            Log.w("Exception caught while setting up voicemail list.", e);
        }
    }

    public void doDisplayPermissionsCheckOptionProtocol() {

        // The permissions menu item is shown when the fragment's check fails; the null check
        // covers the time before the menu item has been assigned.
        boolean is_phone = myVoiceMailFragment.permissionCheckSuccess(false);
        if (myPermissions != null) myPermissions.setVisible(!is_phone);
    }

    public void checkServerForNewVMs() {
        // Show network loading animation and start loading
        setProgressBarVisibility(true);
        setProgressBarIndeterminateVisibility(true);

        // Sends a RefreshVoicemailList request with a null argument through this activity's
        // delivery object.
        myUriDelivery.request(UriPackage.RefreshVoicemailList, null).send();


    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes the getIntent call below read the new intent instead of the one that
        // launched the activity.
        setIntent(intent);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // An EXIT extra finishes the activity; any other intent reruns onStart directly, which
            // records the start time and restarts the SpiceManager if it has stopped.
            if (extras.getBoolean("EXIT", false)) {
                finish();
            } else {
                onStart();
            }
        } else {
            onStart();
        }
    }

    @Override
    public void onDestroy() {
        Log.d("--- onDestroy() --");

        super.onDestroy();

        // stop playing voicemail
        if (playerUI != null) {
            // Stops playback and drops the reference so the player is not reused after
            // destruction.
            playerUI.killPlayer();
            playerUI = null;
        }

        // Stops the service only when an intent for it has been stored.
        if (RestWebServiceIntent != null) {
            stopService(RestWebServiceIntent);
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
