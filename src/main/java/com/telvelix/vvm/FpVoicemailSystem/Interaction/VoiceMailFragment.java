/*
 * Shows the voicemail list and a slide-up interaction area for the chosen message, and drives the
 * login and permission flow around them. Parts talk through UriDelivery requests and responders
 * keyed by UriPackage. onAttach builds a chained permission requester and a RefreshVoicemailList
 * responder that checks reachability and then starts the download service. onStart registers the
 * in-app receivers, starts the SpiceManager and, when the login permissions are held, starts a
 * login whose result leads to an entitlement check and then a list refresh. onStop and onDetach
 * undo the receivers and responders.
 */
package com.telvelix.vvm.FpVoicemailSystem.Interaction;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

import com.crashlytics.android.Crashlytics;
import com.telvelix.acl.common.SharedPreferencesAuthTokenStorage;
import com.telvelix.acl.model.Entitlement;
import com.telvelix.acl.util.AndroidPermission;
import com.telvelix.acl.util.AndroidUtil;
import com.telvelix.acl.util.AndroidUtilExceptionHandler;
import com.telvelix.acl.util.ArgCallback;
import com.telvelix.acl.util.IManagePermissionWrapper;
import com.telvelix.acl.util.ManageApiLevel;
import com.telvelix.acl.util.ManagePermission;
import com.telvelix.vvm.FpVoicemailSystem.DataModels.VoiceMail;
import com.telvelix.vvm.FpVoicemailSystem.Effects.BlurBuilder;
import com.telvelix.vvm.FpVoicemailSystem.Interaction.Tutorials.Tutorial;
import com.telvelix.vvm.FpVoicemailSystem.MessageDB;
import com.telvelix.vvm.FpVoicemailSystem.Passable;
import com.telvelix.vvm.FpVoicemailSystem.TokenUtil;
import com.telvelix.vvm.FpVoicemailSystem.UriPackage;
import com.telvelix.vvm.FpVoicemailSystem.VoicemailHandling.NewVoicemailReceiver;
import com.telvelix.vvm.FpVoicemailSystem.VoicemailHandling.OnPeriodicCheckReceiver;
import com.telvelix.vvm.FpVoicemailSystem.VoicemailHandling.VoicemailDownloadService;
import com.telvelix.vvm.MainActivity;
import com.telvelix.vvm.NewMessageRecorder;
import com.telvelix.vvm.R;
import com.telvelix.vvm.UriDeliverySystem.UriDelivery;
import com.telvelix.vvm.acl.AclServicer;
import com.telvelix.vvm.databinding.FragmentVoicemailBinding;
import com.telvelix.vvm.databinding.VoicemailListItemBinding;
import com.telvelix.vvm.utils.IntentUtil;
import com.telvelix.vvm.utils.Log;
import com.telvelix.vvm.utils.MyUtils;
import com.telvelix.vvm.utils.NotificationIds;
import com.telvelix.vvm.utils.PermissionsUtil;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.octo.android.robospice.SpiceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A simple {@link Fragment} subclass showing the voicemail list and the
 * interaction area for the selected voicemail.
 * Use the {@link VoiceMailFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class VoiceMailFragment extends Fragment implements IManagePermissionWrapper {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * True while the interaction area counts as closed. Item clicks and reveals set it false; list
     * touches and the animated hide set it true. The open-request responder reveals only while it
     * is false.
     */
    private boolean hidden = true;
    private String mParam1;
    private String mParam2;
    private Drawable unselectedBackgroundColor;
    private FragmentVoicemailBinding myViewBinding;
    private float myHideHeight;
    private float myRevealHeight;
    /**
     * Last voicemail clicked in the list, set in onItemClicked before the open request is sent.
     */
    private VoiceMail myVoiceMail;
    /**
     * Child list fragment, looked up by id in setupListListener; the selection and blur feedback
     * methods call into it.
     */
    private VoiceMailListFragment myVoiceMailListFragment;
    /**
     * Head of the permission chain that checkVmSetup builds. promptPermissions starts it, and
     * onRequestPermissionsResult hands results to it so they pass down the chain.
     */
    private ManagePermission managePermissions;
    /**
     * Guards regInAppReceiver and unregInAppReceiver so repeated start and stop calls register
     * each receiver once and never unregister one that is not registered, which
     * Context.unregisterReceiver rejects with IllegalArgumentException.
     */
    private boolean myInAppReceiverIsReg;
    /**
     * Rationale text for each permission, filled in onCreateView and read by each chained
     * manager's RelationalExplaination.
     */
    Map<String,String> myPermissionRationaleMap;
    private OnFragmentInteractionListener mListener;
    private WeakReference<Activity> myActivity;
    /**
     * Binding of the highlighted list row, kept so exeUnselectedListItemFeedback can restore its
     * background later.
     */
    private VoicemailListItemBinding mySelectedListedView;
    /**
     * Voicemail of the highlighted row; its message type decides which background the row gets
     * back.
     */
    private VoiceMail myVoicemailSelection;
    /**
     * Child fragment holding the player, found by id in onCreateView; getPlayerUi reads the player
     * through it.
     */
    private VoicemailInteractionFragment myVoicemailInteractionFragment;
    /**
     * Set true when the user picks the positive button of the app-info dialog, so onStop skips the
     * permissions notification; onStart resets it.
     */
    private boolean myOpeningPermissions;
    /**
     * Run by the completion runnable of the checkVmSetup chain after each full pass;
     * promptPermissions replaces it.
     */
    private Runnable myPromptRequestedFinisher;
    /**
     * True while a login started by initProcess is pending; successful_result clears it. onStart
     * only starts a login while it is false.
     */
    private boolean myAwaitingLogin;
    /**
     * Null until onCreateOptionsMenu runs; doDisplayPermissionsCheckOptionProtocol skips the
     * update while it is null.
     */
    private MenuItem myPermissions;
    private MenuItem myNoInternetIcon;
    private ManagePermission myReadPermissions;

    private final Object myPauser = new Object();

    /**
     * Headset proxy handed to serviceListener, kept so unregInAppReceiver can close it.
     */
    private BluetoothProfile myHeadsetProxy;

    /**
     * Listens for the headset profile proxy, records whether any headset device is connected, and
     * tells the player over the delivery system. The proxy is requested in regInAppReceiver and
     * closed in unregInAppReceiver.
     */
    private BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // Only the headset profile is handled; this listener is requested for nothing else in
            // the code shown.
            if (profile == BluetoothProfile.HEADSET) {
                myHeadsetProxy = proxy;
                // The flag and the message sent below are true when at least one headset device
                // is connected.
                boolean connected = proxy.getConnectedDevices().size() > 0;
                MyUtils.setBluetoothHeadset(connected);

                // The same BluetoothAudioStatus message is also sent by myBluetoothChange, so the
                // player gets the headset state from both sources.
                myUriDelivery.request(UriPackage.BluetoothAudioStatus, null)
                    .add("headset_connected", connected)
                    .send();
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                // When the proxy service goes away, the headset is taken to be gone.
                MyUtils.setBluetoothHeadset(false);
                myUriDelivery.request(UriPackage.BluetoothAudioStatus, null)
                    .add("headset_connected", false)
                    .send();
            }
        }
    };


    public VoiceMailFragment() {
        // Required empty public constructor
    }

    /**
     * Registered in regInAppReceiver for the app's new-voicemail action; each broadcast starts the
     * download service through checkNewVm.
     */
    private BroadcastReceiver myNewVoicemailReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkNewVm();
        }
    };

    /**
     * Follows headset audio changes while the fragment is started, keeping MyUtils and the player
     * in step with the current audio state.
     */
    private BroadcastReceiver myBluetoothChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra reads as disconnected, so it reports false.
            int btState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);

            // Only the audio-connected state counts; connecting, disconnected and any other value
            // report false.
            if (btState == BluetoothHeadset.STATE_AUDIO_CONNECTED){
                MyUtils.setBluetoothHeadset(true);
                myUriDelivery.request(UriPackage.BluetoothAudioStatus, null)
                    .add("headset_connected", true)
                    .send();
            } else {
                MyUtils.setBluetoothHeadset(false);
                myUriDelivery.request(UriPackage.BluetoothAudioStatus, null)
                    .add("headset_connected", false)
                    .send();
            }
        }
    };

    /**
     * Both handles are passed to myUriDelivery.discard in onStop.
     */
    private UriDelivery.DeliveredInterface myDeleteVoicemailResultCallback;
    private UriDelivery.DeliveredInterface myDeleteAllVmsResultsCallback;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment VoiceMailFragment.
     */
    public static VoiceMailFragment newInstance(String param1, String param2) {
        VoiceMailFragment fragment = new VoiceMailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        // Arguments go in the fragment's Bundle, which the system keeps when it recreates the
        // fragment.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Empty receiver for the FreshInstall notice that FirstTimeRunProtocol sends on first run.
        myUriDelivery.receive(UriPackage.FreshInstall,
                              new UriDelivery.Receive() {
                                  @Override
                                  public void receive(Uri receivedUri) {
                                  }
                              });
    }

    /**
     * Builds one ManagePermission per permission, chained by index. When manager i is granted or
     * denied it starts manager i+1 on the UI thread. After the last one, any denied names lead to
     * an app-info dialog, then finished runs. Each manager forwards Catch to the next, so a result
     * given to the head reaches every manager. Returns the head of the chain.
     */
    private ManagePermission genPermissions(final Runnable finished, final String... permissions) {
        // One slot more than there are permissions, so the slot after the last manager stays null
        // and marks the end of the chain; four permissions give a length of 5 with managers[4]
        // null.
        final ManagePermission[] managers = new ManagePermission[permissions.length+1];

        try {
            // Shared by every manager in this chain; each denial adds its name, and the app-info
            // dialog's click clears it.
            final List<String> still_needs_permissions = new ArrayList<>();
            // Every index in the loop is below this count, so doRequest returns true for each
            // manager.
            final int reqSpread = permissions.length;

            for(int index=0; index<permissions.length;index++) {
                // Final copy of the index, so each anonymous manager keeps its own position in the
                // chain.
                final int final_index = index;

                managers[index] = new ManagePermission(permissions[index]) {
                    @Override
                    public int checkSelfPermission(String permissionName) {
                        // Checks the permission at this manager's index against the fragment's
                        // current activity.
                        return ContextCompat.checkSelfPermission(getActivity(), permissions[final_index]);
                    }

                    @Override
                    public boolean doRequest() {
                        return final_index < reqSpread;
                    }

                    @Override
                    public String RelationalExplaination() {
                        String targetPermission = permissions[final_index];
                        // Looks up the rationale text; a permission missing from the map gives
                        // null.
                        return myPermissionRationaleMap.get(targetPermission);
                    }

                    @Override
                    public Activity getActivity() {
                        return VoiceMailFragment.this.getActivity();
                    }

                    @Override
                    public void Granted() {
                        doNextPermissionsThreaded();
                    }

                    @Override
                    public void NoAccess() {
                        // Records the denied name before moving on, so the dialog at the end of
                        // the chain can list it.
                        still_needs_permissions.add(getPermissionName());
                        doNextPermissionsThreaded();
                    }

                    @Override
                    public void Catch(int requestCode, String[] permissionNames, int[] grantResults) {
                        super.Catch(requestCode, permissionNames, grantResults);
                        // Passes the same result to the next manager, so it travels down the whole
                        // chain.
                        if(managers[final_index+1] != null) managers[final_index+1].Catch(requestCode, permissionNames, grantResults);
                    }

                    @Override
                    public String getAppInfoPermissionsNeeded() {
                        // Joins the denied names into one phrase. For ["A","B","C"], len is 3: the
                        // loop adds "A", ", ", "B", then " and " (from R.string.and) and "C",
                        // giving "A, B and C". Two names give "A and B", one gives "A". The list
                        // must hold at least one name, since get(0) throws
                        // IndexOutOfBoundsException on an empty list.
                        StringBuilder result = new StringBuilder();

                        int len = still_needs_permissions.size();

                        if(len>1) {
                            for(int q=0; q<len-1; q++)  {
                                result.append(still_needs_permissions.get(q));
                                if(q < len-2) result.append(", ");
                            }
                            result.append(" " + getString(R.string.and) + " ");
                            result.append(still_needs_permissions.get(len-1));
                        } else {
                            result.append(still_needs_permissions.get(0));
                        }

                        return result.toString();
                    }

                    private void doNextPermissionsThreaded() {
                        // Runs the next step on the UI thread, whatever thread Granted or NoAccess
                        // ran on, since that step may request a permission or show a dialog.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                doNextPermission();
                            }
                        });
                    }

                    private void doNextPermission() {
                        try {
                            // A non-null next slot means more permissions remain; the null slot
                            // past the last manager ends the chain.
                            if(managers[final_index + 1] != null) {
                                managers[final_index + 1].exe();
                            } else {
                                // The app-info dialog is offered only when at least one permission
                                // was denied during this pass.
                                if(still_needs_permissions.size() > 0) {
                                    OpenAppInfo(new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            still_needs_permissions.clear();
                                            // Only the positive button counts as heading to app
                                            // info; onStop reads this to skip its notification.
                                            myOpeningPermissions = (which == DialogInterface.BUTTON_POSITIVE);
                                        }
                                    });
                                }

                                // finished runs right after OpenAppInfo is called and does not
                                // wait for the dialog's click listener.
                                if(finished != null) finished.run();
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                };

                // This fragment implements IManagePermissionWrapper, so each manager's requests go
                // through requestPermissionsCall and results return to onRequestPermissionsResult.
                managers[index].setWrapper(VoiceMailFragment.this);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Head of the chain; it stays null when no permissions are given or when building fails
        // before slot 0 is filled.
        return managers[0];
    }

    /**
     * Asks for phone-state access alone and then tries the device-id login. The on23 path starts
     * the request, and a grant leads to the same login call that fallback makes directly. A denial
     * does nothing.
     */
    private void permissionsProtocol(final Context activity) {
        myReadPermissions = new ManagePermission(AndroidPermission.READ_PHONE_STATE) {
            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public int checkSelfPermission(String permissionName) {
                // Context.checkSelfPermission exists only from API 23, hence the target annotation
                // on this override.
                return activity.checkSelfPermission(permissionName);
            }

            @Override
            public Activity getActivity() {
                // The context given to permissionsProtocol must be an Activity; any other context
                // fails this cast.
                return (Activity) activity;
            }

            @Override
            public void Granted() {
                DialogUtil.doTryDeviceIdThenLogin(getActivity(), mySpiceManager, successful_result);
            }

            @Override
            public void NoAccess() {

            }
        };

        // Routes this manager's requests through the fragment, the same as the chained managers.
        myReadPermissions.setWrapper(VoiceMailFragment.this);

        new ManageApiLevel() {
            @Override
            public boolean on23() {
                try {
                    myReadPermissions.exe();
                } catch (Exception exception){
                    exception.printStackTrace();
                }
                return true;
            }

            @Override
            public boolean fallback() {
                DialogUtil.doTryDeviceIdThenLogin(getActivity(), mySpiceManager, successful_result);
                return true;
            }
        }.doHighest();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        myViewBinding = FragmentVoicemailBinding.inflate(inflater, container, false);

        // Looked up right after inflation, when the child fragments declared in the layout have
        // been added; setupListListener and setupComControls below depend on both.
        myVoicemailInteractionFragment = (VoicemailInteractionFragment) getChildFragmentManager().findFragmentById(R.id.interaction_area);

        setupListListener();
        setupComControls();

        // The banner's OK button reruns the whole permission chain with no finisher.
        myViewBinding.bannerOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptPermissions(null);
            }
        });

        // Set up the permission rationales
        this.myPermissionRationaleMap = new HashMap<>(4);

        myPermissionRationaleMap.put(AndroidPermission.READ_CONTACTS,
            getString(R.string.permissions_reason_contact));

        myPermissionRationaleMap.put(AndroidPermission.READ_PHONE_STATE,
            getString(R.string.permissions_reason_phone));

        myPermissionRationaleMap.put(AndroidPermission.WRITE_EXTERNAL_STOAGE,
            getString(R.string.permissions_reason_write));

        myPermissionRationaleMap.put(AndroidPermission.MICROPHONE,
            getString(R.string.permissions_reason_mic));

        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected would not
        // be called.
        setHasOptionsMenu(true);

        // A check-only Tutorial reports whether it has new items; only then is the tutorial
        // activity launched. The mode extra is 0 here and 2 from the menu, and Tutorial reads it.
        Tutorial tutorial = Tutorial.construct(Tutorial.Mode.MODE_CheckOnly, getContext());
        if (tutorial.getHasNewItem()) {
            Intent intent = new Intent(getContext(), Tutorial.class);
            intent.putExtra("mode", 0);
            startActivity(intent);
        }

        return myViewBinding.getRoot();
    }

    /**
     * Starts the permission chain and stores the finisher that checkVmSetup's completion runnable
     * runs. Passing null, as the banner button does, replaces a finisher left by an earlier menu
     * request. If exe throws, the old finisher stays.
     */
    public void promptPermissions(Runnable finisher) {

        try {
            managePermissions.exe();
            myPromptRequestedFinisher = finisher;
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The interaction area is made invisible at once. The instant hide is posted on the root view,
     * so it runs after the view is attached, when hideInteractionArea can read a laid-out parent
     * height instead of 0.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        myVoicemailInteractionFragment.getBinding().getRoot().setVisibility(View.INVISIBLE);

        myViewBinding.getRoot().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideInteractionArea(true);
                myVoicemailInteractionFragment.close();
            }
        }, 10);
    }

    /**
     * Order on each start: clear the permissions notification, refresh the permission item and
     * banner, start the SpiceManager, register receivers and start the player, then possibly log
     * in.
     */
    @Override
    public void onStart() {
        super.onStart();

        PermissionsUtil.clearNotification(getActivity());

        // Also refreshes the permission banner, since permissionCheckSuccess updates the issue set
        // for each check.
        doDisplayPermissionsCheckOptionProtocol();

        // onStop calls shouldStop, so the manager is started again on each return to the
        // foreground.
        if(!mySpiceManager.isStarted()) {
            mySpiceManager.start(getActivity());
        }

        startUp();

        // start processing for login sequence
        if(!myAwaitingLogin && (getPlayerUi() == null || !getPlayerUi().isActive())) {
            initProcess();
        }

        // Any trip to app info has already been handled by onStop, so the flag is cleared for the
        // next stop.
        myOpeningPermissions = false;
        // clear the VM/SMS remote view notifications
        new NotificationIds().clearNotification(getContext());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_voicemail, menu);
        // Both items are kept so later permission and connectivity updates can show or hide them.
        myPermissions = menu.findItem(R.id.menu_permissions);
        myNoInternetIcon = menu.findItem(R.id.no_internet);
        // The permission item exists only from here, so its visibility is set now as well as in
        // onStart.
        doDisplayPermissionsCheckOptionProtocol();

        // Shows the no-internet icon when a notice reports no connection. A missing has_internet
        // parameter reads as true, so the icon appears only on an explicit false. The change is
        // posted to the UI thread because menu items must be changed there.
        myUriDelivery.respond(UriPackage.InternetStatusNotice, new UriDelivery.Response() {
            @Override
            public Uri response(Uri uri) throws IllegalStateException {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean value = uri.getBooleanQueryParameter("has_internet", true);
                        myNoInternetIcon.setVisible(!value);
                    }
                });
                return null;
            }
        });

        // Probed once the item above listens, so a notice that comes back at once still reaches it.
        ConnectionReceiver.InternetCheckProtocol(getContext(), myUriDelivery );
    }

    /**
     * The item shows when any of the four permissions is missing, contacts included, since this
     * check runs outside login mode.
     */
    public void doDisplayPermissionsCheckOptionProtocol() {
        if(myPermissions != null) myPermissions.setVisible(!permissionCheckSuccess(false));
    }

    /**
     * Handled items return true, except the new-message and feedback items, which break out and
     * fall through to return false.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.menu_newMessage:

                Intent intent = new Intent(getActivity(), NewMessageRecorder.class);
                startActivity(intent);

                break;

            case R.id.menu_delete_all:

                // check
                AlertDialog.Builder clearAll = new AlertDialog.Builder(getContext());
                // Not cancelable, so the user must pick cancel or OK.
                clearAll.setMessage(R.string.delete_all_messages);
                clearAll.setCancelable(false);
                clearAll.setNegativeButton(android.R.string.cancel, null);
                clearAll.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == DialogInterface.BUTTON_POSITIVE) {
                            // Deletion is left to whatever responds to DeleteAllVoicemails; the
                            // result callback does nothing with the outcome.
                            myUriDelivery.request(UriPackage.DeleteAllVoicemails, new UriDelivery.Result() {
                                @Override
                                public void result(Uri sentUri, Collection<Uri> resultsUris, UriDelivery.Response.Status status) {

                                }
                            }).send();
                        }
                    }
                });
                clearAll.show();

                return true;

            case R.id.menu_checkNow:

                // Reaches the RefreshVoicemailList responder from checkVmSetup, which checks
                // reachability before starting a download.
                myUriDelivery.request(UriPackage.RefreshVoicemailList, null).send();

                return true;

            case R.id.menu_about:

                // Stored phone number, formatted for the device's country when present, or shown
                // as "N/A".
                String phoneNumber = TokenUtil.loadPhone(getContext());

                if(phoneNumber != null) {
                    String countryCode = Locale.getDefault().getCountry();

                    // The two-argument formatNumber with a country code exists from API 21; older
                    // devices use the single-argument form.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        phoneNumber = PhoneNumberUtils.formatNumber(phoneNumber, countryCode);
                    } else {
                        phoneNumber = PhoneNumberUtils.formatNumber(phoneNumber);
                    }

                } else {
                    phoneNumber = "N/A";
                }

                // Stays "unknown" if the package lookup fails.
                String version = "unknown";
                try {
                    PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                    version = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // The version and phone number are passed in that order, so the placeholders in
                // about_info_line must follow it.
                AlertDialog.Builder aboutDiag = new AlertDialog.Builder(getContext())
                    .setTitle(R.string.about)
                    .setMessage(String.format(getString(R.string.about_info_line), version, phoneNumber))
                    .setPositiveButton(android.R.string.ok, null);

                aboutDiag.show();

                return true;


            case R.id.view_full_tutorial:
                Intent intentTutorial = new Intent(getContext(), Tutorial.class);
                intentTutorial.putExtra("mode", 2);
                startActivity(intentTutorial);
                return true;


            case R.id.menu_logOut:

                // doLoginRequest reports null, false or true. Null and false both clear the stored
                // tokens and close the activity. True restarts MainActivity.
                DialogUtil.doLoginRequest(getContext(), mySpiceManager, new Passable<Void, Boolean>() {
                    @Override
                    public Void process(Boolean logged_in) {
                        if(logged_in == null) {
                            // shutdown and just go back to activity
                            (new SharedPreferencesAuthTokenStorage(getActivity())).clearTokens();
                            getActivity().finish();
                        } else if(!logged_in) {
                            // shutdown and just go back to activity
                            (new SharedPreferencesAuthTokenStorage(getActivity())).clearTokens();
                            getActivity().finish();
                        } else {
                            // logged in again, restart from the main activity
                            Intent intent = new Intent(getActivity(), MainActivity.class);
                            // NEW_TASK with CLEAR_TASK removes the current task's activities, so
                            // MainActivity starts as the only one.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            getActivity().finish();
                        }

                        return null;
                    }
                });

                return true;

            case R.id.menu_permissions:

                // After the chain finishes, the permission item's visibility is refreshed to match
                // the new grants.
                this.promptPermissions(new Runnable() {
                    @Override
                    public void run() {
                        doDisplayPermissionsCheckOptionProtocol();
                    }
                });

                return true;

            case R.id.no_internet:

                ConnectionReceiver.NoConnectionDialogue(getContext());

                return true;

            case R.id.menu_feedback:

                // Builds a diagnostics report and a database dump in the app's files directory and
                // attaches both to a feedback email.
                IntentUtil intentUtil = new IntentUtil(getContext());
                TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);

                String serial = "";
                // The device id is read only when phone-state access is granted; otherwise the
                // report shows an empty id.
                if (ActivityCompat.checkSelfPermission(getContext(),
                    android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {

                    serial = tm.getDeviceId();
                    switch (tm.getPhoneType()) {

                    }
                }

                StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
                // Both factors are widened to long before multiplying so the product cannot
                // overflow int. For example, 4096-byte blocks times 3,000,000 free blocks gives
                // 12,288,000,000 bytes, past the int range, and bytesToHuman shows it as "11.44
                // Gb".
                long bytesAvailable = (long) stat.getBlockSize() *(long) stat.getAvailableBlocks();
                String hardspace = bytesToHuman(bytesAvailable);
                PackageManager manager = getContext().getPackageManager();
                PackageInfo info = null;
                String release = null;
                try {
                    // If the lookup fails, release stays null and the report prints "null" as the
                    // version.
                    info = manager.getPackageInfo("com.telvelix.vvm", 0);
                    release = info.versionName;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Login mode checks phone, write and microphone only; contacts are left out of
                // this report value.
                boolean permissionSuc = permissionCheckSuccess(true);

                //Write diagnostic file
                File reportFile = null;
                File dbFile = null;
                IOException ex = null;
                try {
                    // these temp files are not cleared up here

                    String paths = getContext().getFilesDir().getAbsolutePath();
                    // The diag folder sits in internal storage; mkdir returns false when it
                    // already exists, and that result is not checked.
                    String root = paths + "/diag";
                    File diagDir = new File(root);
                    diagDir.mkdir();

                    //set up file to hold diagnostic info
                    reportFile = new File(diagDir.getAbsolutePath() + "/vvm_report_"
                        + Calendar.getInstance().getTime().toString().replace(" ", "_") + ".txt");
                    //create writer from file
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(reportFile));

                    //write all device information to file
                    outputStreamWriter.write("OS Version " + Build.VERSION.RELEASE + "\n  ");
                    outputStreamWriter.write("Model " + Build.BRAND.toUpperCase() + " " + Build.MODEL + "\n  ");
                    outputStreamWriter.write("Ver. No. " + release + "\n  ");
                    outputStreamWriter.write("Device Id " + serial + "\n  ");
                    outputStreamWriter.write("Has Permissions " + permissionSuc + "\n  ");
                    outputStreamWriter.write("Hard Space Free " + hardspace + "\n  ");
                    //close stream
                    outputStreamWriter.close();

                    //Take a snapshot of the database to make sure we have correct info
                    MessageDB db = new MessageDB(getContext());
                    // The message table, dumped as one string, is written below as a .csv file.
                    String messageTable = db.showMessageTable("-feedback database");

                    //Write the database to a file to attach to the feedback e-mail
                    dbFile = new File(diagDir.getAbsolutePath() + "/vvm_db_"
                        + Calendar.getInstance().getTime().toString().replace(" ", "_") + ".csv");

                    //Print db into a file
                    outputStreamWriter =
                        new OutputStreamWriter(new FileOutputStream(dbFile));
                    outputStreamWriter.write(messageTable);
                    outputStreamWriter.close();

                    // The database is closed only after its dump has been written.
                    db.close();

                } catch (IOException e) {
                    ex = e;
                    ex.printStackTrace();
                }


                // Both files go to sendEmail as attachments, with the subject and title from
                // string resources.
                intentUtil.sendEmail(getContext(),
                    new File[]{reportFile, dbFile},
                    new String[]{"androidfeedback@support.example"},
                    getString(R.string.email_subject),
                    getString(R.string.feedback_title)
                );

                break;

        }

        return false;
    }

    /**
     * The "#.##" pattern keeps at most two decimals and drops trailing zeros, so 1.5 gives "1.5"
     * and 2.0 gives "2". DecimalFormat rounds half-even by default.
     */
    public static String floatForm(double d) {
        return new DecimalFormat("#.##").format(d);
    }

    /**
     * Uses powers of 1024 and picks the largest unit not above the size. For example, 1536 gives
     * 1.5 Kb, so "1.5 Kb", and 512 gives "512 byte". A negative size takes the first branch, so -5
     * gives "-5 byte".
     */
    public static String bytesToHuman(long size) {
        long Kb = 1 * 1024;
        long Mb = Kb * 1024;
        long Gb = Mb * 1024;
        long Tb = Gb * 1024;
        long Pb = Tb * 1024;
        long Eb = Pb * 1024;

        // The long size widens to double here, so small sizes print with no decimals.
        if (size <  Kb)                 return floatForm(        size     ) + " byte";
        if (size >= Kb && size < Mb)    return floatForm((double)size / Kb) + " Kb";
        if (size >= Mb && size < Gb)    return floatForm((double)size / Mb) + " Mb";
        if (size >= Gb && size < Tb)    return floatForm((double)size / Gb) + " Gb";
        if (size >= Tb && size < Pb)    return floatForm((double)size / Tb) + " Tb";
        if (size >= Pb && size < Eb)    return floatForm((double)size / Pb) + " Pb";
        if (size >= Eb)                 return floatForm((double)size / Eb) + " Eb";

        return "???";
    }

    /**
     * Runs requests on the AclServicer service. onStart starts it, onStop calls shouldStop, and
     * the login and entitlement calls are handed it.
     */
    SpiceManager mySpiceManager = new SpiceManager(AclServicer.class);

    /**
     * Permission issues now open; the permission banner shows while any are present.
     */
    EnumSet<Issue> myIssues = EnumSet.noneOf(Issue.class);

    /**
     * One value for each permission that blocks login; contacts have none, so they never affect
     * the banner.
     */
    public enum Issue {
         PHONE_PERMISSION_NOT_GRANTED
        ,WRITE_PERMISSION_NOT_GRANTED
        ,MIC_PERMISSION_NOT_GRANTED
    }

    /**
     * Handles the login outcome. It first clears the pending flag so a later onStart can try
     * again. Null clears the voicemail entitlement and closes the activity; true sets the
     * analytics user id and checks entitlement; false clears the entitlement but stays open.
     */
    Passable<Void, Boolean> successful_result = new Passable<Void, Boolean>() {
        @Override
        public Void process(Boolean input) {
            myAwaitingLogin = false;
            if(input == null) {
                MyUtils.clearEntitlement(getActivity(), Entitlement.VOICEMAIL);
                //Service is clear, close down so we do not have background processes running
                getActivity().finish();
            } else if(input) {
                // Analytics events from here on carry the stored user name as the user id.
                FirebaseAnalytics.getInstance(getActivity()).setUserId(TokenUtil.loadUserName(getActivity()));
                updateLocalEntitlement();
            } else {
                MyUtils.clearEntitlement(getActivity(), Entitlement.VOICEMAIL);
            }

            return null;
        }
    };

    /**
     * Asks whether the account holds the voicemail entitlement. Without it the paywall opens and
     * the activity closes; with it the list refresh starts 50 ms later. The second hasEntitlement
     * call's callback uses nothing it gets.
     */
    private void updateLocalEntitlement(){
        Log.d("Go to SplashActivity....");
        MyUtils.hasEntitlement(getActivity(), mySpiceManager, Entitlement.VOICEMAIL, new Passable<Void, Boolean>() {
            @Override
            public Void process(Boolean input) {
                if(!input) {
                    // no entitlement, go to paywall
                    MyUtils.DisplayPaywall(getActivity());

                    // active activity is done for
                    getActivity().finish();

                } else {

                    // new Handler() binds to the Looper of the thread running this callback, so
                    // the refresh is posted to that thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // begin setup
                            setupVoicemailList();
                        }}, 50);
                }

                return null;
            }
        });


        MyUtils.hasEntitlement(getActivity(), mySpiceManager, Entitlement.VOICEMAIL, new Passable<Void, Boolean>() {
            @Override
            public Void process(Boolean input) {

                Boolean result = true;
                return null;
            }
        });};

    /**
     * One-element array holding the handle returned for the RefreshVoicemailList responder.
     */
    private UriDelivery.DeliveredInterface[] myNetCheckerResponder;

    /**
     * personalKey returns this UriDelivery instance itself, giving each fragment's delivery object
     * a key of its own.
     */
    UriDelivery myUriDelivery = new UriDelivery(null) {

        @Override
        public Object personalKey() {
            return this;
        }
    };

    /**
     * Sends a refresh with no result callback; the RefreshVoicemailList responder from
     * checkVmSetup does the work.
     */
    private void setupVoicemailList() {

        myUriDelivery.request(UriPackage.RefreshVoicemailList, null)
            .send();
    }

    public void initProcess() {
        // Marked as pending before the login starts, so a later onStart does not start a second
        // login while this one runs; without the permissions none starts and none is pending.
        myAwaitingLogin = permissionCheckSuccess(true);
        // The device-id login reports back to successful_result, which clears the pending flag.
        if(myAwaitingLogin) DialogUtil.doCheckTryDeviceIdThenLogin(getActivity(), mySpiceManager, successful_result);
    }

    /**
     * Runs the phone, write and microphone checks in turn, with no early return, so each issue is
     * set or cleared and the banner matches. Returns false when any checked permission is missing.
     * For example, with only contacts denied it returns true in login mode and false otherwise.
     */
    public boolean permissionCheckSuccess(boolean isLoginMode) {
        boolean has_permissions = true;

        // Each check compares against PERMISSION_GRANTED; anything else, such as a denial, counts
        // as missing.
        if(ContextCompat.checkSelfPermission(getActivity(), AndroidPermission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            assignIssue(Issue.PHONE_PERMISSION_NOT_GRANTED);
            has_permissions = false;
        } else {
            dismissIssue(Issue.PHONE_PERMISSION_NOT_GRANTED);
        }

        if( ContextCompat.checkSelfPermission(getActivity(), AndroidPermission.WRITE_EXTERNAL_STOAGE) != PackageManager.PERMISSION_GRANTED) {
            assignIssue(Issue.WRITE_PERMISSION_NOT_GRANTED);
            has_permissions = false;
        } else {
            dismissIssue(Issue.WRITE_PERMISSION_NOT_GRANTED);
        }

        if(ContextCompat.checkSelfPermission(getActivity(), AndroidPermission.MICROPHONE) != PackageManager.PERMISSION_GRANTED) {
            assignIssue(Issue.MIC_PERMISSION_NOT_GRANTED);
            has_permissions = false;
        } else {
            dismissIssue(Issue.MIC_PERMISSION_NOT_GRANTED);
        }

        // contacts only count outside of the login check
        if(!isLoginMode) {
            if(ContextCompat.checkSelfPermission(getActivity(), AndroidPermission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                has_permissions = false;
            }
        }

        return has_permissions;
    }

    /**
     * Adds the issue and shows the permission banner; each of the three values shows it.
     */
    public void assignIssue(Issue issue) {
        myIssues.add(issue);

        if (issue == Issue.PHONE_PERMISSION_NOT_GRANTED) {
            myViewBinding.permissionIssueLayout.setVisibility(View.VISIBLE);
        }
        if (issue == Issue.WRITE_PERMISSION_NOT_GRANTED) {
            myViewBinding.permissionIssueLayout.setVisibility(View.VISIBLE);
        }
        if (issue == Issue.MIC_PERMISSION_NOT_GRANTED) {
            myViewBinding.permissionIssueLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes the issue and hides the banner once the set is empty. Because all three Issue values
     * are in the retained set, retainAll removes nothing and returns false, so while any issue
     * remains the banner stays visible.
     */
    public void dismissIssue(Issue issue) {
        myIssues.remove(issue);

        if(myIssues.clone().size() == 0) {
            myViewBinding.permissionIssueLayout.setVisibility(View.GONE);
        } else {
            EnumSet<Issue> clonedIssues = myIssues.clone();
            if(clonedIssues.retainAll(EnumSet.of(Issue.PHONE_PERMISSION_NOT_GRANTED, Issue.WRITE_PERMISSION_NOT_GRANTED, Issue.MIC_PERMISSION_NOT_GRANTED))) {
                myViewBinding.permissionIssueLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Registers the in-app receivers before the player starts; onStop undoes both in the reverse
     * pairing.
     */
    protected void startUp() {
        // start with disabling receiver - it would receive new VMs after switching back from localsettings
        regInAppReceiver();
        getPlayerUi().onStart();
    }

    /**
     * Registers the new-voicemail and headset-audio receivers, requests the headset proxy, and
     * disables the manifest NewVoicemailReceiver so broadcasts are handled here while started.
     * unregInAppReceiver reverses each step.
     */
    private void regInAppReceiver() {

        if(!myInAppReceiverIsReg) {
            myInAppReceiverIsReg = true;
            // The action string must match what broadcasts use; a different string would leave
            // this receiver silent.
            getContext().registerReceiver(myNewVoicemailReceiver, new IntentFilter("com.telvelix.acl.NEW_VOICEMAIL_RECEIVED"));
            getActivity().registerReceiver(myBluetoothChange, new IntentFilter(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED));

            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // getDefaultAdapter returns null on devices without Bluetooth, so the proxy is
            // requested only when an adapter exists. The proxy arrives later through
            // serviceListener.
            if (mBluetoothAdapter != null) mBluetoothAdapter.getProfileProxy(getContext(), serviceListener, BluetoothProfile.HEADSET);
            //obsolete job by the old style notifications
            ComponentName receiver = new ComponentName(getActivity(), NewVoicemailReceiver.class);
            PackageManager pm = getContext().getPackageManager();
            // DONT_KILL_APP keeps the app process running while the component state changes.
            pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Stops the SpiceManager, drops the delete callbacks, unregisters receivers and stops the
     * player. Then it may post the permissions notification.
     */
    @Override
    public void onStop() {
        super.onStop();

        mySpiceManager.shouldStop();
        myUriDelivery.discard(myDeleteVoicemailResultCallback);
        myUriDelivery.discard(myDeleteAllVmsResultsCallback);

        unregInAppReceiver();
        getPlayerUi().onStop();

        // Skipped while the user is heading to app info; the notification checks only phone state
        // and write access.
        if(!myOpeningPermissions)
            PermissionsUtil.doCheckPermissionsNotificationProtocol(getActivity(), AndroidPermission.READ_PHONE_STATE, AndroidPermission.WRITE_EXTERNAL_STOAGE);
    }

    /**
     * Undoes regInAppReceiver only when it registered, and turns the manifest NewVoicemailReceiver
     * back on for when the fragment is not started.
     */
    protected void unregInAppReceiver() {
        if(myInAppReceiverIsReg) {
            myInAppReceiverIsReg = false;
            getContext().unregisterReceiver(myNewVoicemailReceiver);
            getActivity().unregisterReceiver((myBluetoothChange));
            // The proxy exists only if an adapter was found in regInAppReceiver, so the adapter
            // here is not null.
            if (myHeadsetProxy != null) BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, myHeadsetProxy);
            //obsolete job by the old style notifications
            ComponentName receiver = new ComponentName(getActivity(), NewVoicemailReceiver.class);
            PackageManager pm = getContext().getPackageManager();
            pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Sends the FreshInstall notice once and then stamps the first run, so later starts skip it.
     */
    protected void FirstTimeRunProtocol() {
        if(MyUtils.isFirstTimeRun(getContext())) {
            myUriDelivery.notify(UriPackage.FreshInstall).send();
            MyUtils.StampRanFirstTime(getContext());
        }
    }

    /**
     * Runs from onAttach. It builds the permission chain in the order phone, write, contacts,
     * microphone, and its completion logs in when the login permissions are held, then runs the
     * prompt finisher. It also registers the RefreshVoicemailList responder.
     */
    protected void checkVmSetup() {
        managePermissions = genPermissions(new Runnable() {
            @Override
            public void run() {
                if(permissionCheckSuccess(true)) DialogUtil.doCheckTryDeviceIdThenLogin(getActivity(), mySpiceManager, successful_result);
                if(myPromptRequestedFinisher != null) myPromptRequestedFinisher.run();
            }
        }, AndroidPermission.READ_PHONE_STATE, AndroidPermission.WRITE_EXTERNAL_STOAGE, AndroidPermission.READ_CONTACTS, AndroidPermission.MICROPHONE);

        myNetCheckerResponder = new UriDelivery.DeliveredInterface[]{null};

        // Blocks the responding thread until a reachability check answers. Reachable sets OK and
        // starts the download service, or discards the request if the fragment is detached.
        // Unreachable sets ERROR and returns an error Uri; success returns null.
        myNetCheckerResponder[0] = myUriDelivery.respond(UriPackage.RefreshVoicemailList,
            new UriDelivery.Response() {
                // A monitor of this responder's own, separate from the fragment's myPauser field
                // of the same name.
                private final Object myPauser = new Object();

                // Added to AndroidUtil for the length of one check and removed after the report
                // arrives.
                private AndroidUtilExceptionHandler exceptionHandler = new AndroidUtilExceptionHandler() {
                    @Override
                    public void receive(Exception ex) {
                    }
                };

                @Override
                public Uri response(Uri uri) throws IllegalStateException {
                    final Uri[] errorUri = {null};
                    final boolean[] reported = {false};
                    AndroidUtil.addExceptionHandler(exceptionHandler);

                    // block until the reachability check reports back
                    AndroidUtil.ensureInternetReachableBackground(getActivity(), "www.google.com", 80, 3000, new ArgCallback<Void, Boolean>() {
                        @Override
                        public Void call(final Boolean isReachable) {
                            // Both this callback and the waiting thread lock the same monitor, and
                            // the waiter waits only while nothing is reported, so a report that
                            // comes before it starts waiting is not lost.
                            synchronized(myPauser) {
                                if (isReachable) {
                                    setStatus(Status.OK);

                                    if (getActivity() != null) {
                                        checkNewVm();
                                    } else {
                                        discardRequest();
                                    }
                                } else {
                                    setStatus(Status.ERROR);
                                    // The error Uri is built under the lock, so the waiting thread
                                    // reads it after being woken.
                                    errorUri[0] = buildErrorRsponseUri("NCE-01").build();
                                }

                                reported[0] = true;
                                myPauser.notify();
                            }

                            return null;
                        }
                    });

                    synchronized(myPauser) {
                        try {
                            while (!reported[0]) myPauser.wait();
                            AndroidUtil.removeExceptionHandler(exceptionHandler);
                        } catch(InterruptedException e) {
                            setStatus(Status.ERROR);
                            e.printStackTrace();
                        }
                    }

                    return errorUri[0];
                }
            });
    }

    /**
     * Registers responders for opening and closing the interaction area and the list's click and
     * touch handling.
     */
    public void setupListListener() {
        myVoiceMailListFragment = (VoiceMailListFragment) getChildFragmentManager().findFragmentById(R.id.voicemail_list);

        // Closes the area on the UI thread, restores the list's selectable state and sets OK
        // there. A detached fragment returns null without setting a status.
        myUriDelivery.respond(UriPackage.InteractionAreaCloseRequest,
            new UriDelivery.Response() {
                @Override
                public Uri response(Uri uri) throws IllegalStateException {
                    FragmentActivity activity = getActivity();

                    if(activity == null) {
                        Crashlytics.log("interaction Area close request - getActivity is null");
                        return null;
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // make item selectable
                            hideInteractionArea(false);
                            myVoiceMailListFragment.exeSelectableStateFeedback();
                            exeUnselectedListItemFeedback();
                            setStatus(Status.OK);
                        }
                    });

                    return null;
                }
            }
        );

        // Reveals the area on the UI thread, only while hidden is false, the flag onItemClicked
        // clears.
        myUriDelivery.respond(UriPackage.InteractionAreaOpenRequest,
            new UriDelivery.Response() {
                @Override
                public Uri response(Uri uri) throws IllegalStateException {
                    FragmentActivity activity = getActivity();

                    if(activity == null) {
                        Crashlytics.log("interaction Area close request - getActivity is null");
                        return null;
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(!hidden) revealInteractionArea();
                        }
                    });

                    return null;
                }
            }
        );

        myVoiceMailListFragment.setInteractionListener(new VoiceMailListFragment.OnListFragmentInteractionListener() {
            //after a touch in the recyclerView....
            public void onItemClicked(final VoiceMail item, final VoicemailListItemBinding selection) {
                myVoiceMail = item;
                // Restores the previous row before the new one is highlighted, so only one row
                // stands out.
                exeUnselectedListItemFeedback();
                myVoicemailInteractionFragment.setVoiceMail(item);

                myUriDelivery.request(UriPackage.InteractionAreaOpenRequest, new UriDelivery.Result() {
                    @Override
                    public void result(Uri sentUri, Collection<Uri> resultsUris, UriDelivery.Response.Status status) {
                        if(status == UriDelivery.Response.Status.OK) myUriDelivery.request(UriPackage.InteractionAreaOpenRequest, null);
                    }
                })

                .add("msgId", item.getMsgId())
                .send();

                // A click while the area is open changes the message shown but not the row
                // highlight or the database.
                if (!hidden) return;
                hidden = false;

                // change from unheard to heard if this vm is unheard
                    if (item.getMsgType().equals("not_found") || item.getMsgType().equals("downloading")){

                        exeSelectedListItemFeedback(selection, item);
                    } else if (!item.getMsgType().equals("not_found")){
                        // Every other type, including one already opened, is set to "opened" and
                        // written to the database.
                        item.setMsgType("opened");

                        // A MessageDB is opened and closed for each click that marks a message
                        // opened.
                        MessageDB db = new MessageDB(getContext());
                        //update database
                        db.putMsgType(item.getMsgId(), item.getMsgType());
                        db.close();

                        //update UI notification icon (the bold font dot)
                        selection.isNewImage.setVisibility(View.INVISIBLE);
                        exeSelectedListItemFeedback(selection, item);

                    }

            }

            @Override
            public boolean onListTouched(View v, MotionEvent event) {
                if(hidden) return false;
                hidden = true;
                return true;

            }

        });
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sets up the periodic voicemail check, then sends the first-run notice if this is the
        // first run.
        OnPeriodicCheckReceiver.Setup(getContext());
        FirstTimeRunProtocol();
        //Setting static package name
        ManagePermission.setPackageName(getActivity().getPackageName());
    }

    /**
     * A tap on the blurred overlay sends a close request. On its result, on the UI thread, a
     * message closed without playback is reported as checked by transcript, the list is made
     * selectable and the area hides.
     */
    public void setupComControls() {
        myViewBinding.blurListImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                myUriDelivery.request(UriPackage.InteractionAreaCloseRequest,
                    new UriDelivery.Result() {
                        @Override
                        public void result(Uri sentUri, Collection<Uri> resultsUris, UriDelivery.Response.Status status) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The report goes out only if the player did not play,
                                    // counting the message as read from its transcript.
                                    if(!getPlayerUi().didPlay())
                                        MyUtils.SendReport(getContext(), "voicemail_checked", "method", "transcript");

                                    // clear selected item give touch feedback
                                    exeUnselectedListItemFeedback();
                                    myVoiceMailListFragment.exeSelectableStateFeedback();
                                    hideInteractionArea(false);
                                    myViewBinding.blurListImage.setClickable(false);
                                }
                            });

                        }
                    }).send();
            }
        });

        // The overlay starts unclickable; exeSelectedListItemFeedback makes it clickable once a
        // row is highlighted.
        myViewBinding.blurListImage.setClickable(false);
    }

    /**
     * Highlights the row, white for a normal message and the error color for "not_found". It then
     * locks the list and fades in a blurred snapshot of it over 300 ms. The drawing cache is built
     * before blurring and destroyed once the fade starts.
     */
    private void exeSelectedListItemFeedback(VoicemailListItemBinding selection, VoiceMail voiceMail) {
        //selecting item give touch feedback

        mySelectedListedView = selection;
        myVoicemailSelection = voiceMail;
        if(!myVoicemailSelection.getMsgType().equals("not_found"))
            mySelectedListedView.getRoot().setBackgroundColor(Color.WHITE);
        else
            mySelectedListedView.getRoot().setBackgroundResource(R.color.fp_background_error);
        myVoiceMailListFragment.exeUnselectableStateFeedback();

        myVoiceMailListFragment.getListView().buildDrawingCache();

        // Alpha starts at 0 so the blurred image fades in from invisible rather than popping in.
        myViewBinding.blurListImage.setAlpha(0);

        BlurBuilder.blur(
            getContext(), myVoiceMailListFragment.getListView().getDrawingCache(), myViewBinding.blurListImage,
            new Runnable() {
                @Override
                public void run() {
                    myViewBinding.blurListImage.animate().setDuration(300).alpha(1.0f).start();
                    myVoiceMailListFragment.getListView().destroyDrawingCache();
                }
            }
        );

        // Clickable from now on, so a tap on the blur closes the area.
        myViewBinding.blurListImage.setClickable(true);
    }

    /**
     * Undoes a highlight: "not_found" rows keep the error color, others go transparent, and the
     * overlay fades out over 300 ms. Nothing happens until a row has been highlighted once.
     */
    private void exeUnselectedListItemFeedback() {
        if(mySelectedListedView != null) {
            myVoiceMailListFragment.exeSelectableStateFeedback();
            if(myVoicemailSelection.getMsgType().equals("not_found"))
                mySelectedListedView.getRoot().setBackgroundResource(R.color.fp_background_error);
            else
                mySelectedListedView.getRoot().setBackgroundColor(Color.TRANSPARENT);
            myViewBinding.blurListImage.setClickable(false);
            myViewBinding.blurListImage.setBackgroundColor(Color.TRANSPARENT);
            myViewBinding.blurListImage.animate().alpha(0.0f).setDuration(300).start();
        }
    }

    /**
     * Moves the area just below the bottom of the fragment. The instant path sets the position and
     * alpha directly and leaves the hidden flag unchanged, while the animated path sets hidden to
     * true.
     */
    private void hideInteractionArea(boolean instantly) {
        View interactionAreaRoot = myVoicemailInteractionFragment.getBinding().getRoot();
        // Disabled and unclickable first, so the area takes no touches while it slides away.
        interactionAreaRoot.requestLayout();
        interactionAreaRoot.setEnabled(false);
        interactionAreaRoot.setClickable(false);
        ViewPropertyAnimator animator = interactionAreaRoot.animate();
        // The parent height is the fragment view's own height, so y equal to it puts the area's
        // top at the bottom edge, out of sight.
        float parentHeight = getView().getHeight();

        if(instantly) {
            interactionAreaRoot.setY(parentHeight);
            interactionAreaRoot.setAlpha(0.0f);
        } else {
            animator.y(parentHeight);
            animator.setDuration(300);
            animator.alpha(0.0f);

            animator.start();
            hidden = true;
        }
    }

    /**
     * Makes the area visible and slides it up over 300 ms until its bottom meets the fragment's
     * bottom, fading to full alpha. For a 1600-pixel parent and a 500-pixel area, y ends at 1100.
     */
    private void revealInteractionArea() {
        View interactionAreaRoot = myVoicemailInteractionFragment.getBinding().getRoot();

        interactionAreaRoot.setVisibility(View.VISIBLE);

        float parentHeight = getView().getHeight();
        interactionAreaRoot.requestLayout();
        // requestLayout does not lay out at once, so this height comes from the last layout pass.
        float interactionAreaHeight = interactionAreaRoot.getHeight();
        interactionAreaRoot.setEnabled(true);
        interactionAreaRoot.setClickable(true);

        ViewPropertyAnimator animator = interactionAreaRoot.animate();
        animator.setDuration(300);
        animator.alpha(1.0f);
        animator.y(parentHeight-interactionAreaHeight);

        animator.start();
        hidden = false;
    }

    /**
     * The player lives in the interaction child fragment; start, stop and the play check all go
     * through here.
     */
    public PlayerUI getPlayerUi() {
        return myVoicemailInteractionFragment.getPlayerUi();
    }

    /**
     * Forwards the Uri only when a listener is set; onDetach clears it.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if(context instanceof Activity) {
            myActivity = new WeakReference<Activity>((Activity)context);
        }

        // The chain and the refresh responder are built again on each attach; onDetach discards
        // the responder registrations.
        checkVmSetup();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;

        // Removes the refresh and internet-status registrations made while attached.
        checkVmShutdown();
    }

    private void checkVmShutdown() {
        myUriDelivery.discard(UriPackage.RefreshVoicemailList, UriDelivery.Intent.RESPONSE);
        myUriDelivery.discard(UriPackage.RefreshVoicemailList, UriDelivery.Intent.RESULT);
        myUriDelivery.discard(UriPackage.InternetStatusNotice, UriDelivery.Intent.RESPONSE);
    }

    /**
     * Returns true when back was used to close the open area, and false to let the caller go on.
     */
    public boolean onBackPressed() {
        if(!hidden) {
            myUriDelivery.request(UriPackage.InteractionAreaCloseRequest, null).send();
            return true;
        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Passes results to the chain's head, whose Catch hands them to each manager in turn.
        this.managePermissions.Catch(requestCode, permissions, grantResults);

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean shouldShowRequestPermissionRationale(@NonNull String permission) {
        return super.shouldShowRequestPermissionRationale(permission);
    }

    @Override
    public void requestPermissionsCall(String[] permissions, int requestCode) {
        Log.d("strings", permissions[0]);
        requestPermissions(permissions, requestCode);
    }

    /**
     * Hook for the host to receive Uris from onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Starts the download service as a foreground-app run; called from the new-voicemail receiver
     * and the reachability responder. A detached fragment logs a non-fatal exception to
     * Crashlytics and returns.
     */
    public void checkNewVm(){
        Activity activity = getActivity();

        if(activity == null) {
            Crashlytics.logException(new Exception("Activity is null"));
            return;
        }

            VoicemailDownloadService.StartDownloadService(
                getActivity(), VoicemailDownloadService.IntentExtras.FOR_APP_FOREGROUND_PROCESS, false);
    }


}
