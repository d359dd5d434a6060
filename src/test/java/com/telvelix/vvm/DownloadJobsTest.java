/*
 * Robolectric tests that drive the voicemail download service, the download manager, the
 * single-file downloader and the REST service against a stub server. The stub server and the
 * fields context, server, voicemails, tokens and folder, plus the run method, are inherited, since
 * none of them is declared here. Each test first signs in, then places recordings in the server's
 * folder with wav and starts the code under test the way the app would. The test then polls with
 * await, which idles the main looper on every pass, until rows in the message database,
 * broadcasts, notifications or reply intents show the outcome. The shadow application's lists of
 * started services and sent broadcasts fill up over the whole test, so helpers read or drain them
 * in order.
 */
package com.telvelix.vvm;

import static com.telvelix.vvm.FpVoicemailSystem.VoicemailHandling.VoicemailDownloadService.IntentExtras.FOR_APP_FOREGROUND_PROCESS;
import static com.telvelix.vvm.FpVoicemailSystem.VoicemailHandling.VoicemailDownloadService.IntentExtras.FOR_BACKGROUND_PROCESS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.telvelix.acl.ServerTestBase;
import com.telvelix.acl.requests.LoginPasswordAuthRequest;
import com.telvelix.acl.requests.VoicemailUrlsRequest;
import com.telvelix.vvm.FpVoicemailSystem.DataModels.VoiceMail;
import com.telvelix.vvm.FpVoicemailSystem.MessageDB;
import com.telvelix.vvm.Download.Manager.BaseUrlRequest;
import com.telvelix.vvm.Download.Manager.DownloadMethodAdapter;
import com.telvelix.vvm.Download.Manager.DownloadMethodFactory;
import com.telvelix.vvm.Download.Manager.DownloadNotify;
import com.telvelix.vvm.Download.Manager.DownloadableConditions;
import com.telvelix.vvm.Download.Manager.DownloaderInstanceBridge;
import com.telvelix.vvm.Download.Manager.DownloaderManager;
import com.telvelix.vvm.Download.Manager.DownloadingProtocol;
import com.telvelix.vvm.Download.Manager.NotifyInfo;
import com.telvelix.vvm.Download.Manager.UrlRequest;
import com.telvelix.vvm.FpVoicemailSystem.TokenUtil;
import com.telvelix.vvm.FpVoicemailSystem.VoicemailHandling.VoicemailDownloadService;
import com.telvelix.vvm.network.RestWebService;
import com.telvelix.vvm.utils.MyUtils;
import com.telvelix.vvm.utils.NetworkUtils;
import com.telvelix.vvm.utils.NotificationIds;
import com.telvelix.vvm.utils.SerializableNameValuePair;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;


import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import stub.server.StubServer;

public class DownloadJobsTest extends ServerTestBase {
    /**
     * The test context cast to Application, so shadowOf gives access to permissions,
     * started-service intents and sent broadcasts.
     */
    private Application app;

    @Before
    public void signIn() throws Exception {
        app = (Application) context;
        // READ_PHONE_STATE is granted up front because StartDownloadService starts nothing without
        // it, as the permission test below shows.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Logs in with the stub server's credentials before every test body runs.
        run(new LoginPasswordAuthRequest(context, StubServer.USER, StubServer.PASSWORD));
    }

    /** A WAV of the given seconds from the caller, in the server's folder; its message id. */
    private String wav(int n, String caller, int seconds) throws Exception {
        // For example, n=1 and caller "12125550100" give "1700000000001_1_12125550100". The tests
        // later expect the stored number to equal the caller part.
        String id = (1700000000000L + n) + "_" + n + "_" + caller;
        try (FileOutputStream out = new FileOutputStream(new File(voicemails, id + ".wav"))) {
            // The body handed to RecorderTest.wav is all zeros and 8000*seconds*2 bytes long, so
            // 32000 bytes for two seconds.
            out.write(RecorderTest.wav(new byte[8000 * seconds * 2]));
        }
        // Robolectric's retriever reads no real audio, so the duration is registered in
        // milliseconds for the path the app's copy will have, not for the server file. Two seconds
        // reads back as 2000.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(local(id).getPath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(seconds * 1000));
        return id;
    }

    private File local(String id) {
        return new File(app.getFilesDir(), "voicemails/" + id + ".wav");
    }

    /**
     * Sets both the per-type entry and the active network to a connected Wi-Fi, because a
     * background run downloads nothing without it (see backgroundRunOffWifiDownloadsNothing).
     */
    private void wifi() {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
    }

    /** Starts the download service the way the app does, as Android would create it. */
    private void start(String process, boolean withNotifications) {
        // The server must grant the VOICEMAIL service before the run, otherwise the listing would
        // not offer the messages.
        server.grant("VOICEMAIL");
        VoicemailDownloadService.StartDownloadService(app, process, withNotifications);
        // StartDownloadService only queues the intent in the shadow, and getNextStartedService
        // removes it from that queue. The service is then built by hand with flags 0 and start id
        // 1 so its start command really runs.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("service not started", intent);
        Robolectric.buildService(VoicemailDownloadService.class, intent).create().startCommand(0, 1);
    }

    /** Starts the service and returns when the server's list is waiting on the main looper, before any download. */
    private void startListed(String process) throws Exception {
        // Drains earlier work first so that the loop below reacts only to work this start posts.
        shadowOf(Looper.getMainLooper()).idle();
        start(process, false);
        // Spins while the main looper stays idle. The service posting the server's list makes it
        // non-idle, and the loop returns without idling, so the test can change the server before
        // any download begins. It fails after 20 seconds.
        for (long end = System.currentTimeMillis() + 20000; shadowOf(Looper.getMainLooper()).isIdle(); Thread.sleep(2)) {
            assertTrue("no list", System.currentTimeMillis() < end);
        }
    }

    private static VoiceMail row(String id) {
        // Opens a fresh database handle on each call and closes it after the lookup, so no handle
        // stays open between polls.
        MessageDB db = new MessageDB(RuntimeEnvironment.getApplication());
        VoiceMail vm = db.getMessageByMsgId(id);
        db.close();
        return vm;
    }

    /** Idles the main looper until the condition gives a value. */
    private static <T> T await(Callable<T> condition) throws Exception {
        // Polls every 10 ms for up to 20 seconds and idles the main looper on each pass so that
        // posted callbacks run. A value counts as ready when it is non-null and not Boolean.FALSE,
        // so the same helper serves boolean checks and lookups that return an object. For example,
        // await(() -> reply[0]) returns as soon as a receiver fills the slot.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
        }
        throw new AssertionError("timed out");
    }

    private static VoiceMail deleted(final String id) throws Exception {
        // Waits for a stored row whose server-delete timestamp is positive. A failed download
        // instead leaves -1 there, as the failure test checks.
        return await(() -> {
            VoiceMail vm = row(id);
            return vm != null && vm.getServerDeleteTimeStamp() > 0 ? vm : null;
        });
    }

    private List<String> broadcasts() {
        // Gives the actions of every broadcast sent so far in the test, in order and with repeats,
        // since the shadow keeps them all.
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void foregroundRefreshStoresEachNewVoicemailFreshAndDeletesItOnTheServer() throws Exception {
        // A two-second recording, so the stored duration must be 2000 and the number must equal
        // the caller part of the id.
        String id = wav(1, "12125550100", 2);
        start(FOR_APP_FOREGROUND_PROCESS, false);

        VoiceMail vm = deleted(id);
        assertEquals("fresh", vm.getMsgType());
        assertEquals(2000, vm.getDuration());
        assertEquals("12125550100", vm.getNumber());
        assertEquals(local(id).getPath(), vm.getFilename());
        // The local copy must be byte-for-byte the server file, and the empty listing that follows
        // shows the server no longer holds it.
        assertArrayEquals(Files.readAllBytes(new File(voicemails, id + ".wav").toPath()), Files.readAllBytes(local(id).toPath()));
        assertTrue(run(new VoicemailUrlsRequest()).getVmList().isEmpty());
        // Waits for the final broadcast before checking the others. containsAll ignores their
        // order and any repeats.
        await(() -> broadcasts().contains("com.telvelix.fpvvm.DOWNLOADER_ALL_FINISHED"));
        assertTrue(broadcasts().toString(), broadcasts().containsAll(Arrays.asList("com.telvelix.fpvvm.BROADCAST_REQUESTED",
                "com.telvelix.fpvvm.BROADCAST_STARTED", "com.telvelix.fpvvm.DOWNLOADER_UPDATE")));
    }

    @Test
    public void backgroundCheckOnWifiNotifiesCountAndUnreadAndBadgesTheLauncher() throws Exception {
        wifi();
        // Registers a receiver for the badge action so that the launcher badge broadcast has a
        // target to resolve to.
        ComponentName launcher = new ComponentName("home.launcher", "home.launcher.Badges");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
        // A message stored as "new" and committed as already notified under its server url. The
        // expected text therefore counts two messages, this one and the download, with one unread.
        VoiceMail unread = new VoiceMail();
        unread.setMsgId("earlier");
        unread.setMsgType("new");
        MyUtils.storeVoicemail(app, unread);
        new NotificationIds().commitIds(app, new HashSet<>(Collections.singleton(StubServer.API + "/vmstore/earlier.wav")));
        String id = wav(2, "12125550101", 1);
        start(FOR_BACKGROUND_PROCESS, true);

        assertEquals("fresh", deleted(id).getMsgType());
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(NotificationIds.NOTIFICATION_ID);
        assertEquals("You have 2 voicemail messages, 1 unread", shadowOf(notification).getContentText());
        // Tapping the notification must open SplashActivity with from_noti set.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("from_noti", false));
        Intent badge = await(() -> {
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if ("android.intent.action.BADGE_COUNT_UPDATE".equals(intent.getAction())) return intent;
            }
            return null;
        });
        // The badge count matches the two messages in the notification text.
        assertEquals(2, badge.getIntExtra("badge_count", 0));
        // the notified ids reach the preferences file, so a later check still counts them
        assertTrue(new String(Files.readAllBytes(new File(app.getDataDir(), "shared_prefs/fpvvm.xml").toPath())).contains(id));
    }

    @Test
    public void failedDownloadsEndAsTimeoutOn404AndAsExceptionWhenUnreachable() throws Exception {
        String lost = wav(3, "12125550102", 1);
        // Pauses after the listing is posted, so deleting the server file makes the queued
        // download meet a 404.
        startListed(FOR_APP_FOREGROUND_PROCESS);
        assertTrue(new File(voicemails, lost + ".wav").delete());
        VoiceMail vm = await(() -> {
            // A failed row keeps -1 as its server-delete timestamp, and its type and error text
            // record the 404.
            VoiceMail r = row(lost);
            return r.getServerDeleteTimeStamp() == -1 ? r : null;
        });
        assertEquals("download_timeout", vm.getMsgType());
        assertEquals("http protocol failed 404", vm.getError());

        String unreachable = wav(4, "12125550103", 1);
        // The second message is listed first, and then the server is stopped before the looper
        // resumes, so its download cannot reach the server.
        startListed(FOR_APP_FOREGROUND_PROCESS);
        server.stop();
        try (ServerSocket probe = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"))) {
            vm = await(() -> {
                VoiceMail r = row(unreachable);
                return "download_exception".equals(r.getMsgType()) ? r : null;
            });
        }
        // The error text must mention the refused connection, and no partial local file may
        // remain.
        assertTrue(vm.getError(), vm.getError().contains("refused"));
        assertFalse(local(unreachable).exists());
    }

    @Test
    public void periodicNewVoicemailAppUpdateAndConnectivityEachStartTheBackgroundRun() throws Exception {
        wifi();
        // Four triggers are checked in turn: an app update, the next scheduled alarm, a
        // new-voicemail broadcast and a connectivity change. Each check drains one started intent,
        // so each trigger must start a service of its own.
        new AppUpdateReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.telvelix.vvm")));
        assertBackgroundStarted();
        // Fires whichever alarm is next scheduled at this point, so an alarm must already be set
        // by the time the update receiver has run.
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(
                shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        assertBackgroundStarted();
        app.sendBroadcast(new Intent("com.telvelix.acl.NEW_VOICEMAIL_RECEIVED"));
        assertBackgroundStarted();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertBackgroundStarted();
    }

    private void assertBackgroundStarted() throws Exception {
        // await returns the first queued start, and this also removes it from the queue. It must
        // be a background run with notifications.
        Intent started = await(() -> shadowOf(app).getNextStartedService());
        assertEquals(VoicemailDownloadService.class.getName(), started.getComponent().getClassName());
        assertEquals(FOR_BACKGROUND_PROCESS, started.getStringExtra(VoicemailDownloadService.IntentExtras.FOR_WHAT));
        assertTrue(started.getBooleanExtra(VoicemailDownloadService.IntentExtras.WITH_NOTIFICATIONS, false));
    }

    @Test
    public void withoutPhonePermissionTheServiceStaysOffAndThePermissionsNotificationShows() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The voicemail notification is shown first so the test can check that the permission path
        // leaves its tap intent alive.
        new NotificationIds().showNotification(app);
        android.app.PendingIntent voicemailTap = shadowOf(manager).getNotification(NotificationIds.NOTIFICATION_ID).contentIntent;
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // The overload without the notifications flag still goes through the permission check,
        // which starts nothing and posts an ongoing notification under the id
        // "permissions".hashCode().
        VoicemailDownloadService.StartDownloadService(app, FOR_APP_FOREGROUND_PROCESS);
        assertNull(shadowOf(app).getNextStartedService());
        Notification notification = shadowOf(manager).getNotification("permissions".hashCode());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertFalse("the voicemail notification still opens the app", shadowOf(voicemailTap).isCanceled());

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Once the permission is granted, the same call starts the service and removes the
        // permissions notification.
        VoicemailDownloadService.StartDownloadService(app, FOR_APP_FOREGROUND_PROCESS);
        assertNotNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(manager).getNotification("permissions".hashCode()));
    }

    @Test
    public void backgroundRunOffWifiDownloadsNothing() throws Exception {
        // No Wi-Fi is set up here, so the background run must finish with the message only
        // enqueued, nothing stored locally, and the server still listing one message.
        String id = wav(5, "12125550104", 1);
        start(FOR_BACKGROUND_PROCESS, false);

        await(() -> broadcasts().contains("com.telvelix.fpvvm.DOWNLOADER_ALL_FINISHED"));
        assertEquals("download_enqueued", row(id).getMsgType());
        assertFalse(local(id).exists());
        assertEquals(1, run(new VoicemailUrlsRequest()).getVmList().size());
    }

    /** Runs DownloadFile from a screen, as its callers would; the reply with its result code under "code". */
    private Intent downloadFile(String url) throws Exception {
        // A real activity serves as the screen the downloader receives. StatFs values of 100000
        // blocks are registered for its external files folder so that queries on that folder
        // report space.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowStatFs.registerStats(screen.getExternalFilesDir(null), 100000, 100000, 100000);
        final Intent[] reply = new Intent[1];
        // The action includes the reply array's identity hash, so each call's receiver hears only
        // its own reply. The result code is copied into the intent under "code".
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) { reply[0] = intent.putExtra("code", getResultCode()); }
        }, new IntentFilter("file" + reply.hashCode()));
        // The timestamp 1700000000007 equals the id prefix wav gives for n=7, which the next test
        // uses.
        new DownloadFile().execute(url, null, 1700000000007L, screen, PendingIntent.getBroadcast(app, 0, new Intent("file" + reply.hashCode()), 0));
        return await(() -> reply[0]);
    }

    @Test
    public void downloadFileStoresTheCallerOfAListedUrlAndAnswersAnErrorForANameWithoutADot() throws Exception {
        String id = wav(7, "12125550106", 1);
        // The listed url succeeds and stores the caller parsed from the id. The same url without
        // ".wav" yields DOWNLOAD_ERROR.
        assertEquals(RestWebService.RequestStatus.SUCCESS, status(downloadFile(StubServer.API + "/vmstore/" + id + ".wav")));
        assertEquals("12125550106", row(id).getNumber());
        assertEquals(RestWebService.RequestStatus.DOWNLOAD_ERROR, status(downloadFile(StubServer.API + "/vmstore/" + id)));
    }

    @Test
    public void managerRefusesADuplicateUrlAndCancelsAStalledDownloadWithTheTimedOutCode() throws Exception {
        // Cancellations arrive on manager threads, so a blocking queue hands them to the test
        // thread.
        final BlockingQueue<BaseUrlRequest> cancelled = new LinkedBlockingQueue<>();
        DownloaderManager manager = new DownloaderManager();
        manager.setNotices(new DownloaderManager.Notices() {
            @Override public void downloadsStarted(DownloaderManager m) { }
            @Override public void downloadsFinished(DownloaderManager m) { }
            @Override public void downloadsCancelled(DownloaderManager m) { }
            @Override public void nothingToDownload(DownloaderManager m) { }
            @Override public void deniedByDownloadCondition(DownloaderManager m, BaseUrlRequest failed) { }
            @Override public void onException(DownloaderManager m, Exception e) { }
        });
        // The conditions always allow downloads, so only the duplicate check and the time limit
        // can stop the request.
        manager.setupDownloadConditions(new DownloadableConditions() {
            @Override public boolean canBeginDownload(BaseUrlRequest request) { return true; }
            @Override public boolean canDoDownloads() { return true; }
            @Override public void setDownloadProtocol(DownloadingProtocol protocol) { }
        });
        manager.init(new DownloaderManager.OperationalRequirements() {
            @Override public void onException(Exception e) { }
            @Override public void runOnProcessingThread(Runnable run) { new Thread(run).start(); }
            @Override public void runOnDownloadingThread(Runnable run) { new Thread(run).start(); }
            @Override public DownloadMethodFactory genDownloadMethodFactory() {
                // This download method does nothing on start, so the request stalls until its
                // one-unit time limit runs out.
                return () -> new DownloadMethodAdapter() {
                    @Override public void start(DownloaderInstanceBridge request) { }
                    @Override public void cancel() { }
                };
            }
            // Distinct codes, -2 for exceptions and -1 for timeouts, let the final assertion tell
            // which path cancelled the request.
            @Override public int getExceptionCancelCode() { return -2; }
            @Override public int getSimultaneousDownloads() { return 1; }
            @Override public int getTimedOutCancelCode() { return -1; }
        });
        UrlRequest<String> request = new UrlRequest<>();
        request.setUrl(StubServer.API + "/vmstore/stalled.wav");
        request.setDestination(folder.newFile().getPath());
        request.setMaxDownloadTime(1);
        request.setNotifier(new DownloadNotify<String>() {
            @Override public void onRequestDownloadCancel(NotifyInfo<String> info) { cancelled.add(info.getUrlRequest()); }
        });
        manager.enqueue(request);
        try {
            // The same request enqueued again while still unprocessed must throw
            // DuplicatedUnprocessedRequestException.
            manager.enqueue(request);
            fail("duplicate accepted");
        } catch (DownloaderManager.DuplicatedUnprocessedRequestException expected) {
        }
        // Waits up to 10 seconds for the cancel, which must carry the timed-out code -1.
        assertEquals(-1, cancelled.poll(10, TimeUnit.SECONDS).getCancelCode());
    }

    /** A server on a free port of this machine with the build's TLS key, as the service's host serves. */
    private static HttpsServer tls() throws Exception {
        // Port 0 lets the system choose a free port.
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(StubServer.tls()));
        // A cached pool lets handlers run at the same time, which is needed because the slow
        // handler blocks while the cut one answers.
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        return https;
    }

    @Test
    public void downloadsAtTheSameTimeKeepTheirOwnStreamsAndACutOneFails() throws Exception {
        final byte[] body = new byte[5000];
        Arrays.fill(body, (byte) 's');
        final CountDownLatch otherDone = new CountDownLatch(1);
        HttpsServer https = tls();
        // Sends 1000 of 5000 bytes, then holds the rest back until the other download has ended,
        // or 10 seconds pass.
        https.createContext("/slow", x -> {
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body, 0, 1000);
            x.getResponseBody().flush();
            try { otherDone.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            x.getResponseBody().write(body, 1000, body.length - 1000);
            x.close();
        });
        https.createContext("/cut", x -> {
            // A length of 0 means a chunked body. The handler sends 1000 bytes and then throws, so
            // the stream breaks mid-body.
            x.sendResponseHeaders(200, 0);
            x.getResponseBody().write(body, 0, 1000);
            x.getResponseBody().flush();
            throw new IOException("connection lost");
        });
        String base = "https://api.voicemail-service.example:" + https.getAddress().getPort();
        final File slow = folder.newFile();
        FutureTask<File> first = new FutureTask<>(() -> NetworkUtils.downloadFile(slow, base + "/slow"));
        new Thread(first).start();
        // The cut download starts only once the slow file holds exactly its first 1000 bytes, so
        // both are open at once.
        await(() -> slow.length() == 1000);
        // The broken download returns null. The slow one must then finish with all 5000 bytes in
        // its own file.
        assertNull(NetworkUtils.downloadFile(folder.newFile(), base + "/cut"));
        otherDone.countDown();
        assertEquals(slow, first.get(10, TimeUnit.SECONDS));
        assertArrayEquals(body, Files.readAllBytes(slow.toPath()));
        https.stop(0);
    }

    /** Runs one call through RestWebService as its callers start it; the reply with its result code under "code". */
    private Intent rest(RestWebService.ServiceCall call, String... params) throws Exception {
        ArrayList<SerializableNameValuePair> pairs = new ArrayList<>();
        // Params are read as name/value pairs, so an odd count throws at params[i + 1].
        for (int i = 0; i < params.length; i += 2) {
            pairs.add(new SerializableNameValuePair(params[i], params[i + 1]));
        }
        final Intent[] reply = new Intent[1];
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) { reply[0] = intent.putExtra("code", getResultCode()); }
        }, new IntentFilter("reply" + reply.hashCode()));
        // Extras use the names the service reads: "serviceCall", "params" and "Intent". The queued
        // intent is then popped and the service is run by hand, as in start.
        app.startService(new Intent(app, RestWebService.class).putExtra("serviceCall", call).putExtra("params", pairs)
                .putExtra("Intent", PendingIntent.getBroadcast(app, 0, new Intent("reply" + reply.hashCode()), 0)));
        Robolectric.buildService(RestWebService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        return await(() -> reply[0]);
    }

    private static RestWebService.RequestStatus status(Intent reply) {
        // The reply code is used as an index into RequestStatus.values(), so the service reports
        // ordinals. A missing code gives -1 and throws.
        return RestWebService.RequestStatus.values()[reply.getIntExtra("code", -1)];
    }

    @Test
    public void restServiceRunsEachCallAgainstTheServerAndReportsThroughThePendingIntent() throws Exception {
        TokenUtil.setCurrentToken(tokens.getAccessToken());
        // The promo reply's first offer supplies an image path on the promo host and a purchase
        // path that is stored in settings next.
        Intent promo = rest(RestWebService.ServiceCall.FETCH_VVM_PROMO);
        assertEquals(RestWebService.RequestStatus.SUCCESS, status(promo));
        JSONObject offer = new JSONObject(promo.getStringExtra("JSON_STRING")).getJSONArray("offers").getJSONObject(0);
        assertNotNull(NetworkUtils.downloadImageFile("http://www.promo-host.example" + offer.getString("imagePath")));

        new SettingsManager(app).putSetting(SettingsManager.MESSAGE_DB_STATUS, SettingsManager.VVM_PURCHASE_URL, offer.getString("purchasePath"));
        // Only after server.pay does ADD_SERVICE_VM succeed and the entitlement check report true.
        server.pay();
        assertEquals(RestWebService.RequestStatus.SUCCESS, status(rest(RestWebService.ServiceCall.ADD_SERVICE_VM)));
        assertTrue(new JSONObject(rest(RestWebService.ServiceCall.CHECK_ENTITLEMENT_VM).getStringExtra("JSON_STRING")).getBoolean("result"));

        // wav(6) also places a message on the server. Its bytes serve as the greeting, and
        // VM_SUMMARY then lists that message for deletion.
        byte[] greeting = Files.readAllBytes(new File(voicemails, wav(6, "12125550105", 1) + ".wav").toPath());
        assertEquals(RestWebService.RequestStatus.SUCCESS, status(rest(RestWebService.ServiceCall.VM_CUSTOM,
                "vmgreeting", Base64.encodeToString(greeting, Base64.DEFAULT))));
        // The server must receive the Base64 greeting decoded back to the same bytes.
        assertArrayEquals(greeting, server.greeting());

        String url = new JSONObject(rest(RestWebService.ServiceCall.VM_SUMMARY).getStringExtra("JSON_STRING"))
                .getJSONArray("vmList").getJSONObject(0).getJSONObject("vm").getString("url");
        assertEquals(RestWebService.RequestStatus.SUCCESS, status(rest(RestWebService.ServiceCall.VM_DELETE, "url", url)));
        assertTrue(run(new VoicemailUrlsRequest()).getVmList().isEmpty());
    }

    @Test
    public void restStatusMapsRejectedTokenMissingResourceRefusedOrderAndUnreachableHost() throws Exception {
        TokenUtil.setCurrentToken(tokens.getAccessToken());
        // Four statuses are mapped: an unknown url gives NOT_FOUND_ERROR, an order made before
        // payment gives GENERAL_ERROR, a purchase setting that breaks the host gives
        // CONNECTION_ERROR, and a token of "expired" gives TOKEN_REJECTED.
        assertEquals(RestWebService.RequestStatus.NOT_FOUND_ERROR, status(rest(RestWebService.ServiceCall.VM_DELETE, "url", StubServer.API + "/vmstore/none.wav")));
        new SettingsManager(app).putSetting(SettingsManager.MESSAGE_DB_STATUS, SettingsManager.VVM_PURCHASE_URL, "/api/phone/vm/order");
        assertEquals(RestWebService.RequestStatus.GENERAL_ERROR, status(rest(RestWebService.ServiceCall.ADD_SERVICE_VM)));
        new SettingsManager(app).putSetting(SettingsManager.MESSAGE_DB_STATUS, SettingsManager.VVM_PURCHASE_URL, ".unreachable/order");
        assertEquals(RestWebService.RequestStatus.CONNECTION_ERROR, status(rest(RestWebService.ServiceCall.ADD_SERVICE_VM)));
        TokenUtil.setCurrentToken("expired");
        assertEquals(RestWebService.RequestStatus.TOKEN_REJECTED, status(rest(RestWebService.ServiceCall.FETCH_VVM_PROMO)));
    }

    @Test
    public void restReportsAnAnswerWithoutBody() throws Exception {
        TokenUtil.setCurrentToken(tokens.getAccessToken());
        HttpsServer https = tls();
        https.createContext("/", x -> {
            // Status 204 with length -1 sends no body at all. The service must still reply with
            // GENERAL_ERROR.
            x.sendResponseHeaders(204, -1);
            x.close();
        });
        // A purchase setting of ":" plus the TLS server's port and "/order" sends ADD_SERVICE_VM
        // to this local server.
        new SettingsManager(app).putSetting(SettingsManager.MESSAGE_DB_STATUS, SettingsManager.VVM_PURCHASE_URL, ":" + https.getAddress().getPort() + "/order");
        assertEquals(RestWebService.RequestStatus.GENERAL_ERROR, status(rest(RestWebService.ServiceCall.ADD_SERVICE_VM)));
        https.stop(0);
    }

    @Test
    public void restSendsAValueWithASpaceIntact() throws Exception {
        TokenUtil.setCurrentToken(tokens.getAccessToken());
        // A url whose name contains a space must get NOT_FOUND_ERROR, the status any unknown url
        // gets, rather than failing before it reaches the server.
        assertEquals(RestWebService.RequestStatus.NOT_FOUND_ERROR, status(rest(RestWebService.ServiceCall.VM_DELETE, "url", StubServer.API + "/vmstore/no such.wav")));
    }
}
