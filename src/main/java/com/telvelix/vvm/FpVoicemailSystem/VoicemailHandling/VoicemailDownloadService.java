/*
 * Runs as a started Android service that fetches the list of pending voicemail URLs from the
 * server and queues each one it has not recently handled with a shared static DownloaderManager,
 * which saves them as .wav files under the app's files directory. onStartCommand picks a
 * background run (Wi-Fi only) or a foreground run (cellular allowed) and calls beginFullProcess,
 * which calls fetchVmList, which calls enqueueItem. Each VoiceMail record moves through message
 * types such as download_enqueued, downloading, fresh, download_timeout and download_exception,
 * and is written back through MyUtils at each step. After a successful download the server copy is
 * deleted. Progress is reported to the rest of the app by broadcasts.
 */
package com.telvelix.vvm.FpVoicemailSystem.VoicemailHandling;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.crashlytics.android.Crashlytics;
import com.telvelix.acl.common.BaseRequestListener;
import com.telvelix.acl.model.Vm;
import com.telvelix.acl.model.VmListResponse;
import com.telvelix.acl.requests.DeleteVoiceMailByUrlRequest;
import com.telvelix.acl.requests.VoicemailUrlsRequest;
import com.telvelix.acl.util.AndroidPermission;
import com.telvelix.acl.util.AndroidUtil;
import com.telvelix.vvm.Download.HttpConnectionSolution.HttpConnectionDownloadMethod;
import com.telvelix.vvm.Download.Manager.BaseUrlRequest;
import com.telvelix.vvm.Download.Manager.DownloadMethodAdapter;
import com.telvelix.vvm.Download.Manager.DownloadMethodFactory;
import com.telvelix.vvm.Download.Manager.DownloadNotify;
import com.telvelix.vvm.Download.Manager.DownloadableConditions;
import com.telvelix.vvm.Download.Manager.DownloaderManager;
import com.telvelix.vvm.Download.Manager.DownloadingProtocol;
import com.telvelix.vvm.Download.Manager.NotifyInfo;
import com.telvelix.vvm.Download.Manager.UrlRequest;
import com.telvelix.vvm.FpVoicemailSystem.DataModels.VoiceMail;
import com.telvelix.vvm.FpVoicemailSystem.MessageDB;
import com.telvelix.vvm.R;
import com.telvelix.vvm.acl.AclServicer;
import com.telvelix.vvm.utils.Log;
import com.telvelix.vvm.utils.MyUtils;
import com.telvelix.vvm.utils.NotificationIds;
import com.telvelix.vvm.utils.PermissionsUtil;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;

import retrofit.client.Response;

public class VoicemailDownloadService extends Service {

    /**
     * Five minutes in milliseconds. enqueueItem passes now minus this value to
     * MyUtils.messageProcessed, so with now at 1,000,000 the cutoff passed is 700,000.
     */
    public final static int DOWNLOAD_TIMEOUT = 300000;
    /**
     * Key under which MyUtils.StampTime records each successful list fetch, including fetches that
     * return no voicemails.
     */
    public final static String LAST_SUCESSFUL_VM_FETCH = "VoicemailInquiry";
    public final static String VOICEMAIL_DOWNLOADER_TAG = "voicemail_downloader";
    /**
     * Static, so one manager outlives any single service instance; each onCreate registers its own
     * conditions and notices on the same manager again.
     */
    private static DownloaderManager sDownloaderManager;
    private DownloadManager myDownloadManager = null;
    Queue<Runnable> myDownloadQueue = new ArrayDeque<Runnable>();
    private Map<Long, Pair<Vm, VoiceMail>> myDownloadMap = new TreeMap<Long, Pair<Vm, VoiceMail>>();
    private Map<Long, Long> myDownloadTimeStarted = new TreeMap<Long, Long>();
    /**
     * Started in onCreate and told to stop in onDestroy; both the list fetch and the server delete
     * requests run through it.
     */
    private SpiceManager mySpiceManager = new SpiceManager(AclServicer.class);
    private BroadcastReceiver myBroadcastReceiver;
    private MessageDB myMessageDB;
    /**
     * Holds the kind of the current run, or "" when idle. exeFinishDownloadingProtocol resets it,
     * and fetchVmList checks it to decide whether to raise notifications.
     */
    private String myCurrentProcess = "";
    private boolean myWithNotificationsUpdate;
    /**
     * Shared with the manager through setupDownloadConditions; fetchVmList sets its Wi-Fi flag at
     * the start of every run.
     */
    private VoicemailDownloadableConditions mDownloadConditions = new VoicemailDownloadableConditions();


    /**
     * Creates the manager on the first call; every later call returns that same instance.
     */
    private static DownloaderManager getDownloadManagerInstance() {
        if (sDownloaderManager == null) {
            sDownloaderManager = new DownloaderManager();
        }
        return sDownloaderManager;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because the service can't be bound; it is used only through startService.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        myDownloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        startSpiceManagerCheck();

        // Conditions and notices are attached before init, so the callbacks below exist before the
        // manager is configured.
        getDownloadManagerInstance().setupDownloadConditions(mDownloadConditions);
        // Maps manager lifecycle events to broadcasts: a start asks listeners to reload messages.
        // Finished, cancelled, nothing-to-download and denied-by-condition all go through the
        // finish protocol, which also clears myCurrentProcess.
        getDownloadManagerInstance().setNotices(new DownloaderManager.Notices() {

            @Override
            public void downloadsStarted(DownloaderManager downloaderManager) {
                exeReloadMessagesProtocol();
            }

            @Override
            public void downloadsFinished(DownloaderManager downloaderManager) {
                exeFinishDownloadingProtocol();
            }

            @Override
            public void downloadsCancelled(DownloaderManager downloaderManager) {
                exeFinishDownloadingProtocol();
            }

            @Override
            public void nothingToDownload(DownloaderManager downloaderManager) {
                exeFinishDownloadingProtocol();

            }

            @Override
            public void deniedByDownloadCondition(DownloaderManager downloaderManager, @Nullable BaseUrlRequest failedRequest) {
                exeFinishDownloadingProtocol();
            }

            @Override
            public void onException(DownloaderManager downloaderManager, Exception e) {
                e.printStackTrace();
            }
        });
        getDownloadManagerInstance().init(new DownloaderManager.OperationalRequirements() {
            @Override
            public void onException(Exception e) {
                e.printStackTrace();
            }

            @Override
            public void runOnProcessingThread(Runnable run) {
                // Each runnable gets a fresh thread; no pool or thread reuse happens here.
                new Thread(run).start();
            }

            @Override
            public void runOnDownloadingThread(Runnable run) {
                new Thread(run).start();
            }

            @Override
            public DownloadMethodFactory genDownloadMethodFactory() {
                return new DownloadMethodFactory() {

                    @Override
                    public DownloadMethodAdapter genDownloadMethod() {
                        return new HttpConnectionDownloadMethod();
                    }
                };
            }

            @Override
            public int getExceptionCancelCode() {
                // Both cancel codes sit at the very bottom of the int range, so they can't equal
                // an HTTP status such as the 404 that the cancel notifier tests for.
                return Integer.MIN_VALUE + 1;
            }

            @Override
            public int getSimultaneousDownloads() {
                // The manager is told to run up to three downloads at a time.
                return 3;
            }

            @Override
            public int getTimedOutCancelCode() {
                return Integer.MIN_VALUE;
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The system restarts a START_STICKY service with a null intent after killing it; no run
        // is started then.
        if (intent == null) {
            return START_STICKY;
        }

        String forWhatProcess = intent.getStringExtra(IntentExtras.FOR_WHAT);
        this.myWithNotificationsUpdate = intent.getBooleanExtra(IntentExtras.WITH_NOTIFICATIONS, false);
        Log.d("vvm_services", "starting download service for " + forWhatProcess);
        // A background request always starts a Wi-Fi-only run. A foreground request first cancels
        // a running background run, then starts a run that allows cellular data. Any other value,
        // FOR_FULL_PROCESS included, is ignored.
        switch (forWhatProcess) {
            case IntentExtras.FOR_BACKGROUND_PROCESS:
                this.myCurrentProcess = IntentExtras.FOR_BACKGROUND_PROCESS;
                this.beginFullProcess(false);
                break;
            case IntentExtras.FOR_APP_FOREGROUND_PROCESS:
                if (myCurrentProcess.contains(IntentExtras.FOR_BACKGROUND_PROCESS)) {
                    this.cancelDownloads();
                }
                this.myCurrentProcess = IntentExtras.FOR_APP_FOREGROUND_PROCESS;
                this.beginFullProcess(true);
                break;
            default:
                break;
        }
        return START_STICKY;
    }

    private void cancelDownloads() {
        getDownloadManagerInstance().cancel(true, true);
    }

    /**
     * Computes the duration, marks the record fresh, stamps the save time and persists it, then
     * asks the server to delete the message at the URL this request downloaded from.
     */
    private void whenDownloadIsComplete(Context context, UrlRequest<VoiceMail> urlRequest, VoiceMail model) {
        model.calcDurationTime(context);
        model.setMsgType("fresh");
        model.setFileSavedTimeStamp(Calendar.getInstance().getTimeInMillis());

        MyUtils.updateVoicemail(this, model);
        deleteVoicemailFromUrl(this, mySpiceManager, urlRequest.getUrl(), model);
    }

    /**
     * Called from the notifier when the manager starts a transfer; stamps the start time and
     * persists the downloading state.
     */
    private void whenDownloadHasStart(Context context, VoiceMail model) {
        model.setFileDownloadingTimeStamp(Calendar.getInstance().getTimeInMillis());
        model.setMsgType("downloading");
        MyUtils.updateVoicemail(context, model);
    }

    private void exeReloadMessagesProtocol() {
        Bundle bundle = new Bundle();
        bundle.putString("com.telvelix.fpvvm.download.request"
                , "com.telvelix.fpvvm.download.load_messages");
        sendBroadcast("com.telvelix.fpvvm.DOWNLOADER_UPDATE",
                bundle);
    }

    private void exeFinishDownloadingProtocol() {
        Bundle b = new Bundle();
        // Carries the current size of myDownloadQueue as the count.
        b.putInt("com.telvelix.download.count", myDownloadQueue.size());
        sendBroadcast("com.telvelix.fpvvm.DOWNLOADER_ALL_FINISHED"
                , b);
        // Clearing the run kind here means a later foreground start won't cancel downloads when no
        // background run is active.
        myCurrentProcess = "";
        MyUtils.SendReport(this
                , "voicemail_downloaded"
                , "status", "finished");

    }

    /**
     * Each message is broadcast twice: once as a generic DOWNLOADER_MESSAGE intent with the action
     * in an extra, and once with the action itself. The bundle extras, if any, go on both.
     */
    private void sendBroadcast(String action, Bundle bundle) {
        Intent intent = new Intent("com.telvelix.fpvvm.DOWNLOADER_MESSAGE");
        intent.putExtra("com.telvelix.fpvvm.EXTRA_BROADCASTED_MESSAGE"
                , action);
        if (bundle != null)
            intent.putExtras(bundle);

        sendBroadcast(intent);

        intent = new Intent(action);
        if (bundle != null)
            intent.putExtras(bundle);
        sendBroadcast(intent);
    }

    private void sendBroadcast(String action) {
        this.sendBroadcast(action, null);
    }

    private SpiceManager startSpiceManagerCheck() {
        if (!mySpiceManager.isStarted())
            mySpiceManager.start(this);
        return mySpiceManager;
    }

    /**
     * Records the server-delete state on the model: REQUEST is persisted before the call, then the
     * current time on success or FAILED on failure. EXCEPTION is used if building or executing the
     * request throws right away. It is static so it only uses the context and manager passed in.
     */
    public static void deleteVoicemailFromUrl(final Context context, SpiceManager spiceManager, String url, final VoiceMail model) {

        try {

            BaseRequestListener<Response> baseRequestListener =
                    new BaseRequestListener<Response>(context) {
                        @Override
                        public void onRequestSuccess(final Response response) {
                            model.setServerDeleteTimeStamp(Calendar.getInstance().getTimeInMillis());
                            MyUtils.updateVoicemail(context, model);
                        }

                        @Override
                        public void onRequestFailure(SpiceException spiceException) {
                            model.setServerDeleteTimeStamp(VoiceMail.SERVER_DELETE_TIME_STAMP_FAILED);
                            MyUtils.updateVoicemail(context, model);
                            Crashlytics.logException(spiceException);
                        }
                    };
            model.setServerDeleteTimeStamp(VoiceMail.SERVER_DELETE_TIME_STAMP_REQUEST);
            MyUtils.updateVoicemail(context, model);
            DeleteVoiceMailByUrlRequest request = new DeleteVoiceMailByUrlRequest(url);
            spiceManager.execute(request, baseRequestListener);

        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(new Exception(url, e));
            model.setServerDeleteTimeStamp(VoiceMail.SERVER_DELETE_TIME_STAMP_EXCEPTION);
            MyUtils.updateVoicemail(context, model);


        }


    }

    /**
     * allow_cellular_data is true only for foreground runs.
     */
    private void beginFullProcess(final boolean allow_cellular_data) {

        this.sendBroadcast("com.telvelix.fpvvm.BROADCAST_REQUESTED");
        this.fetchVmList(allow_cellular_data);
    }

    private void fetchVmList(final boolean allow_cellular_data) {

        // Background runs (false) become Wi-Fi only, which canDoDownloads enforces.
        mDownloadConditions.setWifiOnly(!allow_cellular_data);


        try {

            mySpiceManager.execute(new VoicemailUrlsRequest(), new BaseRequestListener<VmListResponse>(this) {
                @Override
                public void onRequestSuccess(final VmListResponse vmList) {
                    List<Vm> listing = vmList.getVmList();
                    Vm[] result = listing.toArray(new Vm[listing.size()]);
                    Log.d(VOICEMAIL_DOWNLOADER_TAG, "# Voicemails to download: " + result.length);
                    // An empty list goes straight to the finish protocol, so listeners still get
                    // the all-finished broadcast.
                    if (result.length > 0) {
                        // Notifications are raised only for background runs that asked for them,
                        // and only for URLs with no database record yet; the ids are added to a
                        // copy of the set already stored.
                        if (myCurrentProcess.equals(IntentExtras.FOR_BACKGROUND_PROCESS)
                                && myWithNotificationsUpdate) {
                            Log.d("fpvvm notification", myCurrentProcess);
                            NotificationIds ids = new NotificationIds();
                            Set<String> rawIds = new HashSet<String>(ids.fetchIds(VoicemailDownloadService.this));
                            for (Vm vm : result) {
                                VoiceMail model = MyUtils.updateCallingInfoFromUrl(VoicemailDownloadService.this, vm.getVm().getUrl());
                                if (MyUtils.messageExists(model, VoicemailDownloadService.this) == false) {
                                    rawIds.add(vm.getVm().getUrl());
                                    Log.d("url added to notifications ", vm.getVm().getUrl());
                                } else {
                                    Log.d("url found in database ", vm.getVm().getUrl());
                                }
                            }

                            // rawIds also holds ids stored earlier, so the notification is shown
                            // again whenever the stored set is non-empty, even if this fetch added
                            // no new URL.
                            if (!rawIds.isEmpty()) {
                                ids.commitIds(VoicemailDownloadService.this, rawIds);
                                ids.showNotification(VoicemailDownloadService.this);
                            }

                        }
                        sendBroadcast("com.telvelix.fpvvm.BROADCAST_STARTED");
                        enqueueItem(allow_cellular_data, result);
                    } else {
                        exeFinishDownloadingProtocol();

                    }
                    // Stamped after every successful fetch; a failed fetch leaves the previous
                    // stamp.
                    MyUtils.StampTime(VoicemailDownloadService.this, LAST_SUCESSFUL_VM_FETCH);

                }


                @Override
                public void onRequestFailure(SpiceException exception) {
                    Log.d(VOICEMAIL_DOWNLOADER_TAG, " ERROR in fetch");
                    exception.printStackTrace();
                    super.onRequestFailure(exception);

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * For each listed voicemail it builds a record from the URL, skips it if it was handled within
     * the timeout window, and otherwise persists it as download_enqueued and queues a request with
     * its own notifier. The manager is told the session has ended once the loop is done.
     */
    private void enqueueItem(final boolean allow_cellular_data, final Vm... voiceMails) {

        MessageDB mDatabase = new MessageDB(this);

        for (final Vm v : voiceMails) {
            try {
                VoiceMail vMail = MyUtils.updateCallingInfoFromUrl(this, v.getVm().getUrl());// getting number and name information form the url data
                vMail.setTimestamp(v.getVm().getTstamp());

                myMessageDB = new MessageDB(this);
                Calendar c = Calendar.getInstance();
                long currentMills = c.getTimeInMillis();
                boolean processed;
                try {
                    // If the processed check throws, this voicemail is skipped by continue, and
                    // the finally block closes myMessageDB first.
                    processed = MyUtils.messageProcessed(v.getVm().getUrl(), this, currentMills - DOWNLOAD_TIMEOUT, mDatabase);
                } catch (Exception e) {

                    e.printStackTrace();
                    continue;
                } finally {
                    myMessageDB.close();
                }


                if (!processed) {
                    vMail.setMsgType("download_enqueued");

                    vMail.setFileDownloadingTimeStamp(Calendar.getInstance().getTimeInMillis());


                    // Builds the target path from the files directory and the message id; for id
                    // 42 it is <filesDir>/voicemails/42.wav. mkdir creates only the last
                    // directory, and its result is ignored when the directory already exists.
                    String dest = getFilesDir().getAbsolutePath() + "/voicemails/";
                    File destFile = new File(dest);
                    destFile.mkdir();
                    dest += vMail.getMsgId() + ".wav";
                    vMail.setFilename(dest);
                    Log.d("vvm", "url " + v.getVm().getUrl() + "   dest " + dest);
                    // Updates an existing record and inserts a new one otherwise.
                    if (MyUtils.messageExists(vMail, this)) {
                        MyUtils.updateVoicemail(this, vMail);
                    } else {
                        MyUtils.storeVoicemail(this, vMail);
                    }
                    VoicemailUrlRequest voicemailUrlRequest = new VoicemailUrlRequest();
                    voicemailUrlRequest.setModel(vMail);
                    // The request downloads from a rewritten host prefix, while the model keeps
                    // the URL as listed; the 404 cancel path deletes by the model URL, and the
                    // completion path deletes by the request URL.
                    voicemailUrlRequest.setUrl(v.getVm().getUrl().replace("https://dal05.objectstorage.softlayer.net",
                            "https://api.vendor.example/vmstore"));
                    vMail.setUrl(v.getVm().getUrl());
                    voicemailUrlRequest.setDestination(dest);
                    // The time limit in seconds and the speed threshold in kilobits both come from
                    // integer resources.
                    int timeout = getResources().getInteger(R.integer.maxDownloadTimeSeconds);
                    int kilobits = getResources().getInteger(R.integer.downloadThresholdKilobits);
                    voicemailUrlRequest.setDownloadThreshold(kilobits);
                    voicemailUrlRequest.setMaxDownloadTime(timeout);
                    voicemailUrlRequest.setNotifier(new VoicemailUrlRequestNotifier() {
                        @Override
                        public void onRequestDownloadStart(NotifyInfo<VoiceMail> notifyInfo) {
                            VoiceMail model = notifyInfo.getUrlRequest().getModel();
                            whenDownloadHasStart(VoicemailDownloadService.this, model);
                        }

                        @Override
                        public void onRequestDownloadFinish(NotifyInfo<VoiceMail> notifyInfo) {

                            VoiceMail model = notifyInfo.getUrlRequest().getModel();
                            whenDownloadIsComplete(VoicemailDownloadService.this, notifyInfo.getUrlRequest(), model);

                        }

                        @Override
                        public void onRequestDownloadCancel(NotifyInfo<VoiceMail> notifyInfo) {
                            VoiceMail model = notifyInfo.getUrlRequest().getModel();
                            model.setFileDownloadingTimeStamp(Calendar.getInstance().getTimeInMillis());
                            model.setMsgType("download_timeout");
                            model.setError(notifyInfo.getUrlRequest().getCancelReason());
                            if (notifyInfo.getUrlRequest().getCancelCode() == HttpURLConnection.HTTP_NOT_FOUND)
                                deleteVoicemailFromUrl(VoicemailDownloadService.this, mySpiceManager, model.getUrl(), model);
                            MyUtils.updateVoicemail(VoicemailDownloadService.this, model);
                        }


                        @Override
                        public void onRequestDownloadException(NotifyInfo<VoiceMail> notifyInfo) {
                            Log.d("vvm", "messaging", notifyInfo.getException());
                            VoiceMail item = notifyInfo.getUrlRequest().getModel();
                            item.setFileDownloadingTimeStamp(Calendar.getInstance().getTimeInMillis());
                            item.setMsgType("download_exception");
                            Throwable e = notifyInfo.getException();
                            item.setError(e.getMessage());
                            MyUtils.updateVoicemail(VoicemailDownloadService.this, item);
                        }
                    });
                    try {
                        getDownloadManagerInstance().enqueue(voicemailUrlRequest);
                    } catch (DownloaderManager.DuplicatedUnprocessedRequestException e) {
                        e.printStackTrace();
                    }

                }
                myMessageDB.close(); // closing with every iteration

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Called even when nothing was enqueued.
        getDownloadManagerInstance().sessionEnded();
        mDatabase.close();
        // Runs only the head of the queue, if there is one.
        if (myDownloadQueue.size() > 0)
            myDownloadQueue.remove().run();

    }

    /**
     * Starts without notification updates.
     */
    public static void StartDownloadService(Context context, String proc) {
        StartDownloadService(context, proc, false);
    }

    public static void StartDownloadService(Context context, String proc, boolean with_notifications) {
        // If either permission is missing, no service is started and an exception is logged
        // instead.
        Set<String> missedPermissions = PermissionsUtil.doCheckPermissionsNotificationProtocol(context
                , AndroidPermission.READ_PHONE_STATE, AndroidPermission.WRITE_EXTERNAL_STOAGE);
        if (missedPermissions.isEmpty()) {
            Log.d("vvm_services", "starting download server " + proc);
            Intent i = new Intent(context, VoicemailDownloadService.class);
            i.putExtra(IntentExtras.FOR_WHAT, proc);
            i.putExtra(IntentExtras.WITH_NOTIFICATIONS, with_notifications);
            context.startService(i);
            Log.d("vvm_services", "started download server " + proc);
        } else {
            Crashlytics.logException(new Exception("Downloading Permissions not granted"));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mySpiceManager.shouldStop();

    }


    /**
     * Gates downloads on network state, per request and for the whole session.
     */
    private class VoicemailDownloadableConditions implements DownloadableConditions {

        private boolean mWifiOnly;

        public void setWifiOnly(boolean wifiFlag) {
            mWifiOnly = wifiFlag;
        }

        public boolean getWifiOnly() {
            return mWifiOnly;
        }

        @Override
        public boolean canBeginDownload(BaseUrlRequest baseUrlRequest) {
            boolean goodResponse = false;
            HttpURLConnection con = null;
            try {
                URL url = new URL(baseUrlRequest.getUrl());
                con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                con.connect();
                int responseCode = con.getResponseCode();
                con.disconnect();
                goodResponse = responseCode == HttpURLConnection.HTTP_OK;
                if (!(goodResponse)) {
                    baseUrlRequest.setCancelCode(responseCode, "http protocol failed " + responseCode);
                    baseUrlRequest.triggerOnCancel(getDownloadManagerInstance());
                }
            } catch (IOException e) {
                goodResponse = false;
                if (con != null) {
                    con.disconnect();
                }
                baseUrlRequest.triggerOnException(getDownloadManagerInstance(), e);
            }

            return goodResponse;
        }

        @Override
        public boolean canDoDownloads() {

            boolean goodResponse = false;
            try {
                goodResponse = AndroidUtil.ensureInternetReachable(VoicemailDownloadService.this
                        , "www.google.com", 80, 5 * 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (getWifiOnly())
                return goodResponse
                        & ((ConnectivityManager) getSystemService(
                        Context.CONNECTIVITY_SERVICE)
                ).getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                        .isConnected();
            else
                return goodResponse;
        }

        @Override
        public void setDownloadProtocol(DownloadingProtocol downloadingProtocol) {
        }
    }


    /**
     * Binds the generic request type to VoiceMail so notifiers get typed models.
     */
    public static class VoicemailUrlRequest extends UrlRequest<VoiceMail> {

    }

    /**
     * Intent extra keys and run kinds read by onStartCommand.
     */
    public interface IntentExtras {
        String FOR_WHAT = "FOR_WHAT";
        String FOR_FULL_PROCESS = "FOR_FULL_PROCESS";
        String FOR_APP_FOREGROUND_PROCESS = "FOR_APP_FOREGROUND";
        String FOR_BACKGROUND_PROCESS = "FOR_BACKGROUND";
        String WITH_NOTIFICATIONS = "WITH_NOTIFICATIONS";
    }

    public static class VoicemailUrlRequestNotifier extends DownloadNotify<VoiceMail> {

    }

}
