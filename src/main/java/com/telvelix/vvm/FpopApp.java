/*
 * Application entry point that sets up shared services before any component starts. It installs
 * multidex, registers a Firebase Analytics reporter with RemoteReporting, and creates one
 * MessageDB and one UriDelivery for the process. It then registers two responders on that delivery
 * object. DeleteVoicemail removes one database row and its audio file and sets an OK or ERROR
 * status. DeleteAllVoicemails calls that same responder object directly for each displayed message
 * and folds the results into one status. The static context is assigned in onCreate, so
 * getAppContext returns null until onCreate has run.
 */
package com.telvelix.vvm;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.telvelix.vvm.FpVoicemailSystem.DataModels.VoiceMail;
import com.telvelix.vvm.FpVoicemailSystem.MessageDB;
import com.telvelix.vvm.FpVoicemailSystem.Redirect;
import com.telvelix.vvm.FpVoicemailSystem.UriPackage;
import com.telvelix.vvm.UriDeliverySystem.UriDelivery;
import com.telvelix.vvm.acl.AclServicer;
import com.telvelix.vvm.utils.Log;
import com.telvelix.vvm.utils.MyUtils;
import com.telvelix.vvm.utils.RemoteReporting;
import com.telvelix.vvm.utils.RemoteReportingInterface;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.octo.android.robospice.SpiceManager;

import java.io.File;
import java.util.List;

public class FpopApp extends Application {
    /**
     * Set once in onCreate and read by the responders and by callers of getAppContext; null before
     * onCreate.
     */
    private static Context context;
    /**
     * Static so both anonymous responders reach the one instance created in onCreate.
     */
    private static MessageDB myMessageDb;

    /**
     * Replaced on every DeleteVoicemail call by a fresh manager, which is started there and told
     * to stop in that call's finally block.
     */
    private SpiceManager mySpiceManager;
    private UriDelivery myUriDeliveryCentral = null;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs in attachBaseContext so classes from secondary dex files can be
        // loaded before onCreate executes.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FpopApp.context = getApplicationContext();

        // forward remote reports to Firebase Analytics
        RemoteReporting.singleton().addReporter("firebase", new RemoteReportingInterface() {
            // Filled only through receiveContext; both reportEvent methods pass it to
            // FirebaseAnalytics.getInstance, so they rely on a context having been delivered
            // first.
            private Context myContext;

            @Override
            public void receiveContext(Context context) {
                myContext = context;
            }

            @Override
            public void reportEvent(String key) {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(myContext);
                // An empty Bundle logs the event with no parameters, unlike the two-argument
                // overload, which forwards the caller's bundle.
                Bundle params = new Bundle();
                mFirebaseAnalytics.logEvent(key, params);
            }

            @Override
            public void reportEvent(String key, Bundle bundle) {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(myContext);
                mFirebaseAnalytics.logEvent(key, bundle);
            }
        });

        // Shared by both handlers; each opens it per request, and the single delete closes it in
        // its finally block.
        myMessageDb = new MessageDB(this);

        myUriDeliveryCentral = new UriDelivery(this);

        // The Response returned by respond is kept as deleteOne so the delete-all responder can
        // invoke it directly and read its status afterwards.
        final UriDelivery.Response deleteOne = (UriDelivery.Response) myUriDeliveryCentral.respond(UriPackage.DeleteVoicemail, new UriDelivery.Response() {

            @Override
            public Uri response (Uri myUri) throws IllegalStateException {
                // ERROR until the row is deleted, so a missing or unknown id does not answer with
                // the OK an earlier request left.
                this.setStatus(Status.ERROR);
                // Opened before the try block; every exit path, including the early return for a
                // missing id, reaches the finally block that closes it.
                myMessageDb.open();

                //start servicer
                mySpiceManager = new SpiceManager(AclServicer.class);
                mySpiceManager.start(getBaseContext());


                try {
                    Log.d("_delete_", "starting");
                    String msgId = myUri.getQueryParameter("msgId");
                    Log.d("_delete_", "queried");
                    // A request without "msgId" returns with the ERROR status; it is reported to
                    // analytics and logged to Crashlytics.
                    if (msgId == null) {
                        RemoteReporting.singleton().report(FpopApp.getAppContext(), "voicemail_id_null");
                        Exception myException = new Exception("DELETE_ID_NULL");
                        Crashlytics.logException(myException);
                        myException.printStackTrace();
                        return null;
                    }
                    // The row is read before deleting so its filename, type and saved timestamp
                    // are still available after the row is gone.
                    VoiceMail myMessage = myMessageDb.getMessageByMsgId(msgId);
                    Log.d("_delete_", "message by id");
                    if (myMessage != null) {
                        myMessageDb.deleteMessageByMsgId(msgId);
                        Log.d("_delete_", "deleteMessageByMsgId ");
                        if (!myMessage.getMsgType().equals("opened")) {
                            RemoteReporting.singleton().report(FpopApp.getAppContext(), "");
                        }
                        Log.d("_delete_", "deleteMessageByMsgId ");
                        File file = new File(myMessage.getFilename());
                        // Three file outcomes are reported separately: the file exists and is
                        // deleted or fails to delete; it is missing but a saved timestamp above
                        // zero shows it was once written; or, with a timestamp of 0, it was never
                        // saved.
                        if (file != null && file.exists()) {
                            boolean retval = file.delete();
                            if (retval == false) {
                                RemoteReporting.singleton().report(FpopApp.context, "voicemail_delete_file_cannot");
                            } else {
                                MyUtils.SendReport(FpopApp.context, "voicemail_delete_success");
                            }
                        } else if (myMessage.getFileSavedTimeStamp() > 0) {

                            RemoteReporting.singleton().report(FpopApp.context, "voicemail_delete_file_missing");
                        } else {
                            RemoteReporting.singleton().report(FpopApp.context, "voicemail_delete_file_never_saved");
                        }

                        // OK depends only on the row being deleted; a file that is missing or
                        // cannot be deleted still yields OK.
                        this.setStatus(Status.OK);
                        Log.d("_delete_", "STATUS_OK");
                        return null;
                    } else {
                        // An unknown id leaves the status at ERROR and falls through to the final
                        // return null.
                        RemoteReporting.singleton().report(FpopApp.getAppContext(), "voicemail_db_null");
                        Exception myException = new Exception("DELETE_DB_NULL");
                        Crashlytics.logException(myException);
                        myException.printStackTrace();
                    }
                } catch (Exception e) {
                    MyUtils.SendReport(FpopApp.context, "");
                    Crashlytics.logException(e);
                    e.printStackTrace();
                    this.setStatus(Status.ERROR);
                    Log.d("_delete_", "STATUS_ERROR");
                    return null;
                } finally {
                    // Runs on every return path, so the database is closed when each single delete
                    // ends.
                    mySpiceManager.shouldStop();
                    myMessageDb.close();
                }
                return null;
            }
        });


        // Deletes every displayed message through the DeleteVoicemail responder, one at a time, then
        // combines their statuses into a single status.
        myUriDeliveryCentral.respond(UriPackage.DeleteAllVoicemails, new UriDelivery.Response() {

            @Override
            public Uri response (Uri myUri) throws IllegalStateException {
                myMessageDb.open();
                // The list is read before any deleteOne call, because each of those calls closes
                // the database in its finally block.
                List<VoiceMail> myMessages = myMessageDb.getMessagesForDisplay();
                // No messages counts as success.
                if (myMessages.size() == 0)
                {
                    this.setStatus(Status.OK);
                    return null;
                }

                // Starts true and is cleared by any delete whose status is not OK, so one failed
                // delete makes the overall status ERROR.
                Redirect<Boolean> deleted_all = new Redirect<Boolean>(true);
                for (VoiceMail message : myMessages)
                {
                    // Called here rather than requested: a DeleteVoicemail request would queue
                    // behind this one on the single dispatcher thread, which waits for this call.
                    deleteOne.response(myUri.buildUpon().appendQueryParameter("msgId", message.getMsgId()).build());
                    // Read right after each call because the next call overwrites deleteOne's
                    // status; with three messages where only the second fails, deleted_all ends
                    // false and the result is ERROR even though two were deleted.
                    if (deleteOne.status() != Status.OK)
                        deleted_all.setVal(false);
                }

                if (deleted_all.getVal() == false) this.setStatus(Status.ERROR);
                else this.setStatus(Status.OK);

                return null;
            }

        });
    }

    /**
     * Returns null if called before onCreate has assigned the context.
     */
    public static Context getAppContext() {
        return FpopApp.context;
    }
}
