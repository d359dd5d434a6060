/*
 * Shared static helpers for the voicemail app: a single tracked progress dialog, OK dialogs,
 * entitlement checks, voicemail lookup and storage through MessageDB, delete requests, first-run
 * detection, time stamps, clipboard copy, event reports and a Bluetooth headset query. Each time
 * stamp lives in a private SharedPreferences file named by a hash string, and the same string is
 * the key inside that file. hasEntitlement writes that stamp when the entitlement is present and
 * resets it to zero when it is absent. Several voicemail helpers take the message id from a URL's
 * file name: the part after the last '/' and before the last '.'.
 */
package com.telvelix.vvm.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.ClipboardManager;

import com.telvelix.acl.common.BaseRequestListener;
import com.telvelix.acl.model.Entitlement;
import com.telvelix.acl.requests.EntitlementRequest;
import com.telvelix.vvm.FpVoicemailSystem.DataModels.VoiceMail;
import com.telvelix.vvm.FpVoicemailSystem.MessageDB;
import com.telvelix.vvm.FpVoicemailSystem.Passable;
import com.telvelix.vvm.MainActivity;
import com.telvelix.vvm.PaywallActivity;
import com.telvelix.vvm.network.RestWebService;
import com.octo.android.robospice.SpiceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class MyUtils {
    private static boolean ourBluetoothHeadsetConnected = false;

    /**
     * Holds only the most recently shown dialog, so a second show replaces the reference and
     * closeProgressBarDialog then reaches only the newer one.
     */
    private static ProgressDialog progressBarDialog;

    /**
     * Create a progress bar with providing context and message
     *
     * @param context
     * @param message
     */
    public static void showProgressBarDialog(Context context, String message) {
        // Empty title and indeterminate progress; the context must be able to host a dialog.
        progressBarDialog =
            ProgressDialog.show(context,
                                "",
                                message,
                                true);
    }

    /**
     * Display paywall that use can navigate after discovering user is NOT entitled for VVM service
     */
    public static void DisplayPaywall(Context ctx) {
        Log.i("User is NOT entitled for VVM starting PaywallActivity....");
        Intent i = new Intent(ctx, PaywallActivity.class);
        ctx.startActivity(i);
    }

    /**
     * Fetches the entitlement set through the SpiceManager and reports the result to requester, so
     * the answer arrives asynchronously and not as a return value.
     */
    public static void hasEntitlement(final Context context, final SpiceManager manager, final Entitlement item, final Passable<Void, Boolean> requester) {
        manager.execute(new EntitlementRequest(),
                        new BaseRequestListener<Set<Entitlement>>(context) {
                            @Override
                            public void onRequestSuccess(Set<Entitlement> entitlements) {
                                // The hash names both the preferences file and the key used by
                                // StampTime and ClearTime.
                                final String hash = EntitlmentHash(item);
                                // Membership uses the set's contains, so the result depends on how
                                // Entitlement defines equality.
                                if (entitlements.contains(item)) {
                                    MyUtils.StampTime(context, hash);
                                    requester.process(true);
                                } else {
                                    MyUtils.ClearTime(context, hash);
                                    requester.process(false);
                                }
                            }
                        });
    }

    public static void clearEntitlement(final Context context, final Entitlement item) {
        // Resets the stored stamp to zero but does not remove the key, so StampDoesExist still
        // reports true afterwards.
        ClearTime(context, EntitlmentHash(item));
    }
    /**
     * Hide progress bar dialog if it is visible
     */
    public static void closeProgressBarDialog() {
        // Dismisses and then cancels the dialog; the field keeps the old reference, so later calls
        // act on the same dismissed dialog.
        if (progressBarDialog != null) {
            progressBarDialog.dismiss();
            progressBarDialog.cancel();
        }
    }

    /**
     * Decimal string of the name's hashCode; a name of "a" gives "97", and a negative hash keeps
     * its minus sign.
     */
    static public String EntitlmentHash(final Entitlement entitlement) {
        return Integer.toString(entitlement.getEntitlementName().hashCode());
    }

    // Displays an "OK" dialog with a simple message.
    public static void showOKDialog(Context context,
                                    String title,
                                    String message,
                                    final OnClickListener onClickListener) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setMessage(message)
                   .setCancelable(true);
        // With no listener, the button reads a literal "OK" and only cancels the dialog; otherwise
        // it uses the platform OK label and the caller's listener.
        if (onClickListener == null) {
            alertDialog.setPositiveButton("OK", new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        } else {
            alertDialog.setPositiveButton(android.R.string.ok, onClickListener);
        }
        alertDialog.setTitle(title);
        alertDialog.create()
                   .show();
    }

    public static void showOKDialog(Context context,
                                    String title,
                                    String message) {
        // The null listener selects the default button that only cancels.
        showOKDialog(context,
                     title,
                     message,
                     null);
    }

    /**
     * Send Delete Message to VVM server with proper params
     */
    public static void sendDeleteMessage(String url, Context context) {
        Log.i("Notifying server to delete the voicemail");
        Intent i = new Intent(context, RestWebService.class);
        // RestWebService reads the call type from "serviceCall" and the arguments from "params";
        // the single pair carries the voicemail URL.
        i.putExtra("serviceCall", RestWebService.ServiceCall.VM_DELETE);
        Log.i("Adding List<SerializableNameValuePair> to intent.");
        List<SerializableNameValuePair> rpcParams = new ArrayList<SerializableNameValuePair>();
        rpcParams.add(new SerializableNameValuePair("url", url));
        Log.i("adding the list as extra.");
        // The list is created as an ArrayList, so the cast always holds and the list can go in the
        // intent as a Serializable extra.
        i.putExtra("params", (ArrayList<SerializableNameValuePair>) rpcParams);

        Intent resultIntent = new Intent();
        // The cast requires context to be an Activity. The pending result returns to that activity
        // with the DELETE_VM ordinal as its request code once the service replies.
        i.putExtra("Intent",
                   ((Activity) context).createPendingResult(MainActivity.RequestType.DELETE_VM.ordinal(),
                                                            resultIntent,
                                                            0));

        Log.i("Starting service to delete the voicemail");
        context.startService(i);

        // Notify Messaging app so that it can reset the counter for voicemails and also refresh UI
        // So build the URL param

        String sendAction;

        // The URL is wrapped as "<vm><url>…</url></vm>" for the receiving app; it is not escaped.
        String setUrl = "<vm><url>" + url + "</url></vm>";
        try {
            PackageManager pm = context.getPackageManager();
            final String messagePackage = "com.telvelix.phone";
            final String freeVoiceAndTextPackage = "com.telvelix.ott";
            final String deleteAction = "com.telvelix.%s.phone.action.ACTION_DELETE_VOICEMAIL_MESSAGES";
            // Each package is tested by asking for its launch intent; null means that package is
            // not installed or has no launcher entry.
            Intent launch = pm.getLaunchIntentForPackage(messagePackage);
            Intent launchFreeVoiceAndText = pm.getLaunchIntentForPackage(freeVoiceAndTextPackage);
            if (launch != null) {
                Log.i("Notifying Messaging app to reset the counter");
                // The "%s" in the action becomes "phone", so this branch broadcasts
                // com.telvelix.phone.phone.action.ACTION_DELETE_VOICEMAIL_MESSAGES.
                sendAction = String.format(deleteAction,
                                           "phone");
                Intent intent = new Intent(sendAction);
                intent.putExtra("URL",
                                setUrl);

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                context.sendBroadcast(intent);
            } else if (launchFreeVoiceAndText != null) {
                Log.i("Notifying FreeVoiceAndText app to reset the counter");

                // In this branch the action becomes
                // com.telvelix.ott.phone.action.ACTION_DELETE_VOICEMAIL_MESSAGES; it is tried only
                // when the first package is missing.
                sendAction = String.format(deleteAction,
                                           "ott");
                Intent intent = new Intent(sendAction);
                intent.putExtra("URL",
                                setUrl);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                context.sendBroadcast(intent);
            } else {
                // When neither app is present, no broadcast is sent and the user is asked to
                // install the app. The server delete has already been started.
                final String title = "Missing Application";
                StringBuilder msg = new StringBuilder();
                msg.append("Please install TelveLix Free Voice and Text application to use all features of this app.");
                showOKDialog(context,
                             title,
                             msg.toString());
            }
        } catch (Exception e) {
            // Any failure in the notification step is only logged; the service started above keeps
            // running.
            Log.e("Utils",
                  "Exception thrown while sending ACTION_DELETE_VOICEMAIL_MESSAGES to Messaging app.",
                  e);
        }
    }

    public static boolean messageExists(String url, Context context) {
        Log.e("Checking " + url + " for existing message");
        int split = url.lastIndexOf('.');
        int first = url.lastIndexOf('/') + 1;
        String msgId = url.substring(first,
                                     split);

        //check if message exists
        MessageDB db = new MessageDB(context);
        Boolean msgExist = false;
        if (db.messageExists(msgId)) {
            msgExist = true;
        }
        Log.i("File for message with id = "
              + msgId
              + " exists? "
              + msgExist);
        // Each call opens and closes its own MessageDB.
        db.close();

        return msgExist;
    }

    public static boolean messageDownloaded(String url, Context context) {
        Log.e("Checking " + url + " for existing message");
        int split = url.lastIndexOf('.');
        int first = url.lastIndexOf('/') + 1;
        String msgId = url.substring(first,
                                     split);

        //check if message exists
        MessageDB db = new MessageDB(context);
        VoiceMail voiceMail = db.getMessageByMsgId(msgId);
        db.close();
        // Counts as downloaded only when a record exists and its type is neither "downloading" nor
        // "not_found".
        return (null != voiceMail) && !voiceMail.getMsgType()
                                                .equals("downloading") && !voiceMail.getMsgType()
                                                                                    .equals("not_found");
    }

    public static boolean messageProcessed(String url,
                                           Context context,
                                           long timestamp,
                                           MessageDB scopedDB) {
        Log.e("Checking " + url + " for existing message");
        int split = url.lastIndexOf('.');
        int first = url.lastIndexOf('/') + 1;
        // The caller owns scopedDB and must keep it open; this method neither opens nor closes it.
        String msgId = url.substring(first,
                                     split);

        //check if message exists
        VoiceMail voiceMail = scopedDB.getMessageByMsgId(msgId);

        // Processed means a record exists and has one of the types "new", "fresh" or "opened".
        return (null != voiceMail && VoiceMail.isAny(voiceMail,
                                                     "new",
                                                     "fresh",
                                                     "opened"));
    }

    public static boolean messageExists(VoiceMail voiceMail, Context context) {
        Log.e("Checking msg "
              + voiceMail.getMsgId()
              + " for existing message");
        // check if voicemail exists
        MessageDB db = new MessageDB(context);
        Boolean msgExist = false;
        // Same check as the URL overload, but it takes the id directly from the VoiceMail instead
        // of parsing a URL.
        if (db.messageExists(voiceMail.getMsgId())) {
            msgExist = true;
        }
        Log.i("File for message with id = "
              + voiceMail.getMsgId()
              + " exists? "
              + msgExist);
        db.close();

        return msgExist;
    }

    /**
     * Returns the app version name, falling back on a hard-coded value if the package manager
     * gives no usable one.
     *
     * @param context
     * @return String
     */
    public static String getAppVersionName(final Context context) {
        String v;
        try {
            PackageInfo pinfo = context.getPackageManager()
                                       .getPackageInfo(context.getPackageName(),
                                                       0);
            v = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            Log.w("Could not get app version from package manager, this should never happen, but falling back to hard-coded value in case.");
            v = "5.0.0.0";
        }

        // A null or "0" version name is also replaced, so callers always get a non-null string.
        if ((v == null) || v.equalsIgnoreCase("0")) {
            v = "5.0.0.0";
        }

        return v;
    }

    public static boolean isFirstTimeRun(final Context context) {
        final String keyName = "version_name";
        final SharedPreferences prefs = context.getSharedPreferences("fresh_run",
                                                                     Context.MODE_PRIVATE);
        final String defaultName = null;
        // The default is null when no version has been stored yet.
        final String version_name = prefs.getString(keyName,
                                                    defaultName);
        final String appVersion = getAppVersionName(context);
        // True on a fresh install, because nothing matches null, and also after any version
        // change. The result stays true until StampRanFirstTime records the current version.
        final boolean noMatch = !appVersion.equals(version_name);

        return noMatch;
    }

    public static void StampRanFirstTime(final Context context) {
        final String keyName = "version_name";
        final SharedPreferences prefs = context.getSharedPreferences("fresh_run",
                                                                     Context.MODE_PRIVATE);
        // Stores the current version name, which makes later isFirstTimeRun calls return false for
        // this version; apply writes asynchronously.
        prefs.edit()
             .putString(keyName,
                        getAppVersionName(context))
             .apply();
    }

    public static long StampTime(Context context, String hash) {

        final SharedPreferences prefs = context.getSharedPreferences(hash,
                                                                     Context.MODE_PRIVATE);

        final SharedPreferences.Editor editor = prefs.edit();
        // elapsedRealtime counts milliseconds since boot, including deep sleep, so it is not
        // affected by wall-clock changes.
        final long valueMsecs = SystemClock.elapsedRealtime();
        editor.putLong(hash,
                       valueMsecs);
        editor.apply();
        return valueMsecs;
    }

    public static boolean StampDoesExist(Context context, String hash) {
        final SharedPreferences prefs = context.getSharedPreferences(hash,
                                                                     Context.MODE_PRIVATE);
        // True whenever the key exists, including after ClearTime has stored zero.
        final boolean stampExists = prefs.contains(hash);
        return stampExists;
    }

    public static int CompareCurrentTime(Context context, String hash, long expireMsecs) {
        final SharedPreferences prefs = context.getSharedPreferences(hash,
                                                                     Context.MODE_PRIVATE);
        // A missing stamp defaults to the current time, so with a positive expireMsecs it reads as
        // not expired (-1).
        final long prevTime = prefs.getLong(hash,
                                            SystemClock.elapsedRealtime());
        final long currentTime = SystemClock.elapsedRealtime();
        // Example: stamp 10000, expireMsecs 5000, now 12000. The expiry is 15000, now is earlier,
        // so the result is -1. At 15000 it is 0, and after that it is 1.
        long expireTime = prevTime + expireMsecs;
        int dif = 0;

        if (currentTime == expireTime) {
            dif = 0;
        } else if (currentTime < expireTime) {
            dif = -1;
        } else {
            dif = 1;
        }

        return dif;
    }

    public static VoiceMail updateCallingInfoFromUrl(Context context, String url) {
        final String urlString = url;

        // Get the msg id from url
        final String urlSeperator = "/";
        final String phoneSeperator = "_";
        String phoneNumber;

        // Parse the url to get phone number and also the msgId to verify that the
        // message is not already in db.
        String filename = urlString.substring(urlString.lastIndexOf(urlSeperator) + 1,
                                              urlString.lastIndexOf(".wav"));
        // The file name is split on '_', and the third field is taken as the phone number.
        StringTokenizer stringTokenizer = new StringTokenizer(filename,
                                                              phoneSeperator);
        // A name with fewer than three fields makes nextToken throw NoSuchElementException.
        stringTokenizer.nextToken(); // don't care about this field
        stringTokenizer.nextToken(); // don't care about this field
        phoneNumber = stringTokenizer.nextToken();
        // if the message already exists in DB, then return
        MessageDB db = new MessageDB(context);
        // The whole file name, extension removed, is the message id.
        VoiceMail msg = db.getMessageByMsgId(filename);
        db.close();
        if (msg != null) {
            // An existing record is returned as stored, without a new contact lookup.
            return msg;
        }

        // A new message is built but not saved; the caller must store it, for example with
        // storeVoicemailWithCheck.
        msg = new VoiceMail();
        msg.setMsgId(filename);
        msg.setNumber(phoneNumber);
        // look up contact using phone number
        msg.lookUp(context);

        return msg;
    }

    /**
     * Returns true only when the message was absent and has just been stored; the check and the
     * store use separate database opens.
     */
    public static boolean storeVoicemailWithCheck(Context context, VoiceMail voiceMail) {
        // is the message already in DB?
        if (!messageExists(voiceMail,
                           context)) {
            storeVoicemail(context,
                           voiceMail);
            return true;
        }
        return false;
    }

    public static void storeVoicemail(Context context, VoiceMail voiceMail) {
        MessageDB db = new MessageDB(context);
        db.storeMessage(voiceMail);
        db.close();
    }

    public static void updateVoicemail(Context context, VoiceMail voiceMail) {
        MessageDB db = new MessageDB(context);
        // UPDATE mode changes an existing record, while storeVoicemail uses storeMessage's default
        // mode.
        db.storeMessage(voiceMail, MessageDB.StorageIntent.UPDATE);
        db.close();
    }

    @SuppressWarnings("deprecation")
    public static void copyTextToClipboard(Context context, String label, String copyString) {
        // Before API 11 the legacy text ClipboardManager is used and label is ignored; from API 11
        // on, label becomes the ClipData label.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // If api version is less than 11, use old depreciated way
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(copyString);
        } else {
            // Use new approach if its api version is 11
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(label,
                                                  copyString);
            clipboard.setPrimaryClip(clip);
        }
    }

    public static void ClearTime(Context context, String hash) {
        final SharedPreferences prefs = context.getSharedPreferences(hash,
                                                                     Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        // Writes zero instead of removing the key, so the stamp still exists and
        // CompareCurrentTime measures from zero, which is boot time.
        final long valueMsecs = 0;
        editor.putLong(hash,
                       valueMsecs);
        editor.apply();
    }

    /**
     * params alternate key and value. For example ("screen", "inbox", "count", 3) gives a bundle
     * of screen="inbox" and count=3.
     */
    public static void SendReport(final Context context,
                                  final String reportKey,
                                  final Object... params) {
        Log.d("event-reported:",
              reportKey);

        final Bundle bundle = new Bundle();
        // key marks whether the next element is a name; the continue after a name skips the reset
        // below, so the next element is read as its value.
        boolean key = true;
        String currentKey = "";
        for (final Object p : params) {
            if (key) {
                currentKey = p.toString();
                key = false;
                continue;
            } else {
                // Classes are matched exactly, so values of other types such as Long or Double are
                // skipped without an error. Their key is consumed, and the pair is lost.
                if (p.getClass()
                     .equals(Integer.class)) {
                    bundle.putInt(currentKey,
                                  (Integer) p);
                } else if (p.getClass()
                            .equals(Float.class)) {
                    bundle.putFloat(currentKey,
                                    (Float) p);
                } else if (p.getClass()
                            .equals(String.class)) {
                    bundle.putString(currentKey,
                                     p.toString());
                } else if (p.getClass()
                            .equals(Boolean.class)) {
                    bundle.putBoolean(currentKey,
                                      (Boolean) p);
                }
            }

            key = true;
        }
        // A call with no pairs, or with only unsupported values, reports the bare event without a
        // bundle.
        if (bundle.size() > 0) {
            RemoteReporting.singleton()
                           .report(context,
                                   reportKey,
                                   bundle);
        } else {
            RemoteReporting.singleton()
                           .report(context,
                                   reportKey);
        }
    }

    public static void setBluetoothHeadset(boolean state) {
        ourBluetoothHeadsetConnected = state;
    }

    public static boolean getBluetoothHeadsetConnected() {
        boolean connected = false;
        // A device without Bluetooth has no default adapter, and the method then returns false.
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null) {
            // Connection state of the headset profile
            int state = btAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
            // Only the headset profile is checked; any other connection state counts as not
            // connected.
            if (BluetoothProfile.STATE_CONNECTED == state) {
                connected = true;
            }
        }
        return connected;
    }

    public void storeVm(Context context, String from, String url, long duration) {

    }
}
