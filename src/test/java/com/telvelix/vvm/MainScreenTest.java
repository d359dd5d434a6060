/*
 * Exercises MainActivity's voicemail list, player panel, menus, permission prompts and sign-out
 * under Robolectric with native graphics. The screen runs against a StubServer that serves WAV
 * files from a temporary folder. Messages reach the screen in one of two ways. The app's own
 * download service can fetch them, built by hand once the screen asks for it. Alternatively, store
 * writes rows straight into MessageDB. Waits poll a condition while advancing the main looper in
 * 10 ms steps, so asynchronous loads, animations and broadcasts settle between checks. Tear-down
 * clears static registrations in UriDelivery, RemoteReporting and ConnectionReceiver, which would
 * otherwise carry from one test into the next in the same JVM.
 */
package com.telvelix.vvm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telvelix.acl.common.SharedPreferencesAuthTokenStorage;
import com.telvelix.vvm.FpVoicemailSystem.DataModels.VoiceMail;
import com.telvelix.vvm.FpVoicemailSystem.Effects.BlurBuilder;
import com.telvelix.vvm.FpVoicemailSystem.Interaction.ConnectionReceiver;
import com.telvelix.vvm.FpVoicemailSystem.Interaction.Tutorials.Tutorial;
import com.telvelix.vvm.FpVoicemailSystem.Interaction.VoiceMailFragment;
import com.telvelix.vvm.FpVoicemailSystem.Interaction.VoiceMailRecyclerViewAdapter;
import com.telvelix.vvm.FpVoicemailSystem.MessageDB;
import com.telvelix.vvm.FpVoicemailSystem.TokenUtil;
import com.telvelix.vvm.UriDeliverySystem.UriDelivery;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import stub.server.StubServer;

/** The main screen's jobs, run through MainActivity and its fragments. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
    /**
     * grantAll grants these together; permissionsBanner relies on the screen requesting them one
     * at a time in this same order, and denies index 2.
     */
    private static final String[] PERMS = {"android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_CONTACTS", "android.permission.RECORD_AUDIO"};
    /**
     * Holds the server's vm folder, where serve moves WAVs named by message id.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Application app;
    private StubServer server;
    private ActivityController<MainActivity> c;
    private MainActivity a;
    /**
     * Counts store calls so each stored message is one second newer than the last; the list shows
     * newest first, so m2 sits above m1.
     */
    private int stores;

    /** Contacts as a phone would answer a number lookup: only Sam is known. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] sa, String o) {
            MatrixCursor c = new MatrixCursor(p);
            // Matches on the end of the last path segment, so any form of a number ending in
            // 5551234 finds the row. MatrixCursor requires the projection to have exactly four
            // columns, and values fill them by position. panelActions expects the first to be the
            // name and the second and fourth to build the lookup URI.
            if (uri.getLastPathSegment().endsWith("5551234")) c.addRow(new Object[]{"Sam Lee", 7L, null, "sam"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] sa) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] sa) { return 0; }
    }

    /**
     * Bluetooth is granted for the headset test. The provider is registered under the real
     * contacts authority so the app's number lookups reach Contacts. The server folder is named
     * vm, matching the path serve writes into.
     */
    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH");
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        server = new StubServer(folder.newFolder("vm")).start();
    }

    /** A new process starts with none of the app's registrations or last connection state. */
    @After public void tearDown() throws Exception {
        server.stop();
        ((Map<?, ?>) field(UriDelivery.class, "ourListeners").get(null)).clear();
        com.telvelix.vvm.utils.RemoteReporting.singleton().removeReporter("firebase");
        field(ConnectionReceiver.class, "sLastReportedConnection").set(null, "");
    }

    /**
     * Looks the field up on exactly this class, not its supertypes, and opens it so private
     * statics can be read and written.
     */
    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private File wav(String name, int secs) throws Exception {
        File f = new File(app.getFilesDir(), name + ".wav");
        int n = 8000 * secs;
        ByteBuffer pcm = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Writes 8000 times secs 16-bit samples, so 3 s gives 24000 samples and 48000 bytes. The
        // sine's peak steps through five levels every 800 samples, from 2400 up to 12000, which
        // gives the waveform visible shape.
        for (int i = 0; i < n; i++) pcm.putShort((short) (Math.sin(i / 5.0) * 12000 * ((i / 800) % 5 + 1) / 5));
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(RecorderTest.wav(pcm.array())); }
        // ShadowMediaPlayer only plays data sources it has media info for, so the duration in ms
        // is registered under this file's path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(secs * 1000, 0));
        return f;
    }

    /** Stores a downloaded message through the app's own MessageDB, an hour old, 3 s long. */
    private VoiceMail store(String id, String type, String number, String text) throws Exception {
        VoiceMail vm = new VoiceMail();
        // The timestamp is an hour back plus stores seconds, so after two calls m1 is 3599 s old
        // and m2 3598 s old.
        vm.setMsgId(id); vm.setMsgType(type); vm.setNumber(number); vm.setTimestamp(System.currentTimeMillis() - 3600000L + ++stores * 1000);
        // Duration 3000 ms matches the 3 s WAV, and the url points at the server's vmstore path
        // for this id.
        vm.setDuration(3000); vm.setFilename(wav(id, 3).getAbsolutePath()); vm.setUrl(StubServer.API + "/vmstore/" + id + ".wav");
        MessageDB db = new MessageDB(app);
        db.createMessageTableIfNotExists();
        db.storeMessage(vm);
        // A confidence of 0.87 shows as 87% in the panel title, as openShowsPanelAndMarksOpened
        // checks.
        if (text != null) db.putTranscription(id, text, 0.87f);
        db.close();
        return vm;
    }

    private boolean listed(String id) {
        MessageDB db = new MessageDB(app);
        // Compares against the stored VoiceMail, so this depends on VoiceMail equality; each
        // helper opens and closes its own MessageDB.
        try { return db.getMessagesForDisplay().contains(stored(id)); } finally { db.close(); }
    }

    private VoiceMail stored(String id) {
        MessageDB db = new MessageDB(app);
        try { return db.getMessageByMsgId(id); } finally { db.close(); }
    }

    private static void until(Callable<Boolean> cond) throws Exception {
        // Checks cond first and fails after 15 s of wall time. Each round sleeps 10 ms and
        // advances the looper clock 10 ms, so background threads and posted work both get to run.
        for (long end = System.currentTimeMillis() + 15000; !cond.call(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private static void idle(long ms) throws Exception {
        // Runs for ms of wall time in the same 10 ms steps with no condition; the looper clock
        // moves by at most about ms, less when rounds overrun.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /**
     * Moves the looper clock by exactly ms in one step with no real sleep, so player positions can
     * be checked against exact times.
     */
    private static void advance(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    private MainActivity start() throws Exception {
        // setup() takes the activity through resume and a first layout; the 300 ms idle then runs
        // work posted during startup.
        a = (c = Robolectric.buildActivity(MainActivity.class).setup()).get();
        idle(300);
        return a;
    }

    private RecyclerView list() { return a.findViewById(R.id.list); }
    private View panel() { return a.findViewById(R.id.interaction_area); }
    private VoiceMailFragment fragment() { return (VoiceMailFragment) a.getSupportFragmentManager().findFragmentById(R.id.voicemail_fragment); }
    private String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
    private boolean shows(int id, int drawable) {
        // Drawables inflated from the same resource share a constant state, so this tells which
        // icon the ImageView currently shows.
        return ((ImageView) a.findViewById(id)).getDrawable().getConstantState() == ContextCompat.getDrawable(a, drawable).getConstantState();
    }
    /**
     * Open means fully opaque with its top above the bottom of its parent, that is, slid into
     * view.
     */
    private boolean panelOpen() { return panel().getAlpha() == 1f && panel().getY() < ((View) panel().getParent()).getHeight(); }
    /**
     * Returns the most recently shown AlertDialog, or null when none has been shown.
     */
    private AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }
    private void click(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a row and waits for the panel to slide up. */
    private void open(int row) throws Exception {
        list().getChildAt(row).performClick();
        until(this::panelOpen);
        // The extra 400 ms runs work posted after the slide finishes, before any assertions.
        idle(400);
    }

    private void shot(String name) throws Exception {
        // Renders the whole window to a PNG under target/screens, relative to the working
        // directory, for visual inspection.
        Start.png(Start.bitmap(a.getWindow().getDecorView()), new File("target/screens/main_" + name + ".png"));
    }

    private void touch(int action, float x, float y, long down, long at) {
        // Every event of a gesture carries the same downTime; recycling returns the event to the
        // pool once dispatched.
        MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
        list().dispatchTouchEvent(e);
        e.recycle();
    }

    private void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Sends a down and an up 50 ms apart at one point to the list itself, so the list's own
        // touch handling decides what was hit.
        touch(MotionEvent.ACTION_DOWN, x, y, t, t);
        touch(MotionEvent.ACTION_UP, x, y, t, t + 50);
    }

    /** Drags a row to the left across the list, as a finger would. */
    private void swipe(View row) throws Exception {
        // Starts at 90% of the width and moves in ten 16 ms steps of 8.5%, reaching 5% at 160 ms,
        // then lifts there at 176 ms. On a 720 px list that runs from 648 px to 36 px.
        float y = row.getTop() + row.getHeight() / 2f, w = list().getWidth();
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, w * .9f, y, t, t);
        for (int i = 1; i <= 10; i++) touch(MotionEvent.ACTION_MOVE, w * (.9f - i * .085f), y, t, t + i * 16);
        touch(MotionEvent.ACTION_UP, w * .05f, y, t, t + 176);
        idle(800);
        // The host never draws a frame on its own, so the window is drawn once here so that
        // anything done during drawing takes place.
        Start.bitmap(a.getWindow().getDecorView());
    }

    private void grantAll() { shadowOf(app).grantPermissions(PERMS); }

    private Toolbar toolbar() { return a.findViewById(R.id.toolbar); }

    // ---- jobs

    /** A voicemail the server lists: a WAV named as the service names them; its message id. */
    private String serve(int n, String caller, int secs) throws Exception {
        // The id is an epoch millisecond an hour back plus n, then n, then the caller. For
        // example, n 2 with caller 12125550100 gives that time, then _2_12125550100, so a larger n
        // is newer.
        String id = (System.currentTimeMillis() - 3600000L + n) + "_" + n + "_" + caller;
        File w = wav("tmp", secs);
        // The WAV is written under the app's files dir and moved into the server folder; the
        // rename must succeed for the server to list it.
        assertTrue(w.renameTo(new File(folder.getRoot(), "vm/" + id + ".wav")));
        // The shadow metadata retriever only answers for registered sources, so the duration is
        // registered for the copy expected under files/voicemails.
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app.getFilesDir() + "/voicemails/" + id + ".wav"),
                android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(secs * 1000));
        return id;
    }

    /** Runs the download service once the screen has started it for the app in front, as Android would. */
    private void download() throws Exception {
        Intent[] got = {null};
        until(() -> {
            // Drains every started-service intent, keeping the last one marked FOR_APP_FOREGROUND
            // and dropping the rest.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
                if ("FOR_APP_FOREGROUND".equals(i.getStringExtra("FOR_WHAT"))) got[0] = i;
            return got[0] != null;
        });
        // Robolectric never runs started services by itself, so the service is built with the
        // captured intent and given onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(com.telvelix.vvm.FpVoicemailSystem.VoicemailHandling.VoicemailDownloadService.class, got[0]).create().startCommand(0, 1);
    }

    private String row(int i, int id) { return ((TextView) list().getChildAt(i).findViewById(id)).getText().toString(); }

    @Test public void listFillsFromServerAndRefreshes() throws Exception {
        grantAll();
        // An active subscription with the server's known SIM lets the screen sign in by device.
        shadowOf(app.getSystemService(android.telephony.SubscriptionManager.class)).setActiveSubscriptionInfos(
                org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setIccId(StubServer.SIM).buildSubscriptionInfo());
        server.grant("VOICEMAIL");
        serve(1, "12125551234", 2);
        serve(2, "12125550100", 3);
        start();
        download();
        until(() -> list().getChildCount() == 2);
        shot("list");
        // Rows are newest first. The number with no contact is shown formatted, while 12125551234
        // resolves to Sam Lee through Contacts.
        assertEquals("(212) 555-0100", row(0, R.id.callerIdText));
        assertEquals("0:03", row(0, R.id.durationText));
        assertEquals("Sam Lee", row(1, R.id.callerIdText));
        assertEquals("0:02", row(1, R.id.durationText));
        assertFalse(row(1, R.id.dayDateText).isEmpty());
        assertEquals(View.VISIBLE, list().getChildAt(1).findViewById(R.id.isNewImage).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.noMessagesText).getVisibility());

        serve(3, "12125550103", 1);
        // The SwipeRefreshLayout is the list's grandparent. Thirteen events drag from y 10 to 370
        // in 30 px steps, far enough to start a refresh.
        android.support.v4.widget.SwipeRefreshLayout pull = (android.support.v4.widget.SwipeRefreshLayout) list().getParent().getParent();
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 12; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + i * 16, i == 0 ? MotionEvent.ACTION_DOWN : i == 12 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 100, 10 + i * 30, 0);
            pull.dispatchTouchEvent(e);
            e.recycle();
        }
        assertTrue(pull.isRefreshing());
        // the spinner's settle animation ends on a drawn frame, which this host never draws: its end hands on to the listener
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) field(android.support.v4.widget.SwipeRefreshLayout.class, "mListener").get(pull)).onRefresh();
        download();
        until(() -> list().getChildCount() == 3 && !pull.isRefreshing());

        serve(4, "12125550104", 1);
        shadowOf(a).clickMenuItem(R.id.menu_checkNow);
        download();
        until(() -> list().getChildCount() == 4);

        // With the server stopped, Check now reports no network through a dialog; the server is
        // started again so tearDown can stop it.
        server.stop();
        shadowOf(a).clickMenuItem(R.id.menu_checkNow);
        until(() -> dialog() != null && dialog().isShowing());
        assertEquals(a.getString(R.string.no_network_detected), shadowOf(dialog()).getMessage().toString());
        server.start();
    }

    @Test public void rowShowsTheWholeLengthInAHalfHourZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // 3695000 ms is 3695 s, which must print as 61:35, with minutes past an hour and no
        // rollover, under a zone offset by half an hour.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            VoiceMail vm = store("m1", "new", "+12125559876", null);
            vm.setDuration(3695000);
            MessageDB db = new MessageDB(app);
            db.storeMessage(vm, MessageDB.StorageIntent.UPDATE);
            db.close();
            start();
            assertEquals("61:35", row(0, R.id.durationText));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Config(qualifiers = "h640dp")
    @Test public void openShowsPanelAndMarksOpened() throws Exception {
        store("m1", "new", "+12125559876", "Hi, this is Sam, please call me back about the meeting tomorrow.");
        start();
        assertEquals(View.VISIBLE, list().getChildAt(0).findViewById(R.id.isNewImage).getVisibility());
        open(0);
        shot("panel");
        View blur = a.findViewById(R.id.blurListImage);
        // Opening sets a blurred bitmap of the list behind the panel at full opacity.
        assertTrue(blur.getBackground() instanceof android.graphics.drawable.BitmapDrawable);
        assertEquals(1f, blur.getAlpha(), 0f);
        assertEquals("(212) 555-9876", text(R.id.contactText));
        assertEquals("Hi, this is Sam, please call me back about the meeting tomorrow.", text(R.id.transcriptionEdit));
        assertEquals("Transcription - Confidence: 87%", text(R.id.transcriptionTitleText));
        assertEquals("0:03", text(R.id.maxTimeText));
        assertFalse(text(R.id.timeText).isEmpty());
        Bitmap wave = Start.bitmap(a.findViewById(R.id.Waveform));
        int lit = 0;
        // The top byte of a pixel is its alpha; more than a tenth of the view's pixels must have
        // some alpha for the waveform to count as drawn.
        for (int x = 0; x < wave.getWidth(); x++) for (int y = 0; y < wave.getHeight(); y++) if (wave.getPixel(x, y) >>> 24 > 0) lit++;
        assertTrue("waveform drawn", lit > wave.getWidth() * wave.getHeight() / 10);
        // Opening changes the stored type from new to opened and hides the row's new marker.
        assertEquals("opened", stored("m1").getMsgType());
        assertNotEquals(View.VISIBLE, list().getChildAt(0).findViewById(R.id.isNewImage).getVisibility());
        // Tapping the blur closes the panel and fades the blur to 0. Back with the panel open only
        // closes the panel, and the activity keeps running.
        blur.performClick();
        until(() -> !panelOpen() && blur.getAlpha() == 0f);
        open(0);
        a.onBackPressed();
        until(() -> !panelOpen());
        assertFalse(a.isFinishing());
    }

    @Test public void playPauseSeekEndAndSpeaker() throws Exception {
        store("m1", "opened", "+12125559876", "Call me.");
        start();
        open(0);
        View play = a.findViewById(R.id.playImageButton);
        SeekBar bar = a.findViewById(R.id.messageSeekBar);
        // The seek bar's max is the message duration in ms, 3000 here.
        assertEquals(3000, bar.getMax());
        play.performClick();
        assertTrue(shows(R.id.playImageButton, R.drawable.ic_pause_white_48dp));
        // 1200 ms of playback moves progress past 1000 and the clock label to 0:01.
        advance(1200);
        assertTrue("seek bar follows", bar.getProgress() >= 1000);
        assertEquals("0:01", text(R.id.currentTimeText));
        play.performClick();
        assertTrue(shows(R.id.playImageButton, R.drawable.ic_play_arrow_white_48dp));
        // Progress is read 200 ms after pausing and must not change over the next 500 ms.
        advance(200);
        int paused = bar.getProgress();
        advance(500);
        assertEquals(paused, bar.getProgress());
        // A user seek to 2500 is fed straight to the player UI's listener with fromUser true; the
        // label then shows 0:02.
        fragment().getPlayerUi().onProgressChanged(bar, 2500, true);
        advance(200);
        assertEquals(2500, bar.getProgress());
        assertEquals("0:02", text(R.id.currentTimeText));
        AudioManager audio = (AudioManager) a.getSystemService(android.content.Context.AUDIO_SERVICE);
        a.findViewById(R.id.speakerImageButton).performClick();
        assertTrue(shows(R.id.speakerImageButton, R.drawable.ic_volume_up_white_48dp));
        assertTrue(audio.isSpeakerphoneOn());
        a.findViewById(R.id.speakerImageButton).performClick();
        assertTrue(shows(R.id.speakerImageButton, R.drawable.ic_volume_mute_white_48dp));
        assertFalse(audio.isSpeakerphoneOn());
        // Playing on from 2500 for 1500 ms passes the 3000 ms end, which resets progress to 0 and
        // the icon to play.
        play.performClick();
        advance(1500);
        assertEquals("end resets", 0, bar.getProgress());
        assertTrue(shows(R.id.playImageButton, R.drawable.ic_play_arrow_white_48dp));
        play.performClick();
        assertTrue("plays again", fragment().getPlayerUi().audioIsPlaying());
    }

    @Test public void audioFocusLostForGoodEndsThePlayer() throws Exception {
        store("m1", "opened", "+12125559876", "Call me.");
        start();
        open(0);
        a.findViewById(R.id.playImageButton).performClick();
        AudioManager audio = (AudioManager) a.getSystemService(android.content.Context.AUDIO_SERVICE);
        // A permanent loss is delivered to the listener of the last focus request; after that,
        // pressing play finds the player inactive.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        a.findViewById(R.id.playImageButton).performClick();
        assertFalse(fragment().getPlayerUi().isActive());
    }

    @Test public void speakerIconFollowsTheHeadsetAfterTheScreenComesBack() throws Exception {
        start();
        // A full stop and restart comes before the headset events, so the icon must still follow
        // them once the screen is back.
        c.pause().stop().restart().start().resume();
        idle(300);
        org.robolectric.shadows.ShadowBluetoothAdapter adapter = shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter());
        adapter.setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        // The connect broadcast carries STATE_AUDIO_CONNECTED. The disconnect one has no state
        // extra, only the adapter's profile state changes.
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_CONNECTED));
        until(() -> shows(R.id.speakerImageButton, R.drawable.ic_bluetooth_connected_white_48dp));
        adapter.setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_DISCONNECTED);
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED));
        until(() -> shows(R.id.speakerImageButton, R.drawable.ic_volume_mute_white_48dp));
    }

    @Test public void blurReleasesItsRenderScript() {
        BlurBuilder.blur(app, Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        // Only CloseGuard leaks whose stack mentions BlurBuilder fail the test; other leaks are
        // ignored.
        for (Throwable open : ShadowCloseGuard.getErrors())
            assertFalse(java.util.Arrays.toString(open.getStackTrace()).contains("BlurBuilder"));
    }

    @Test public void blurFillsAViewTallerThanTheImage() throws Exception {
        View v = new View(app);
        v.layout(0, 0, 80, 120);
        // The 80x120 view is taller than the 80x60 bitmap; the background may be set by posted
        // work, hence the wait.
        BlurBuilder.blur(app, Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888), v, null);
        until(() -> v.getBackground() != null);
    }

    @Test public void deleteFromPanel() throws Exception {
        store("m1", "new", "+12125559876", "one");
        File f2 = new File(store("m2", "new", "+12125551111", "two").getFilename());
        start();
        open(0);
        a.findViewById(R.id.deleteImage).performClick();
        click(AlertDialog.BUTTON_POSITIVE);
        // Row 0 is m2, the newer message, so deleting from its panel removes m2's row, record and
        // WAV while m1 remains.
        until(() -> list().getAdapter().getItemCount() == 1 && !panelOpen());
        assertFalse(listed("m2"));
        assertFalse(f2.exists());
        assertTrue(listed("m1"));
    }

    @Config(qualifiers = "xhdpi")
    @Test public void swipeUndoThenCommit() throws Exception {
        store("m1", "new", "+12125559876", "one");
        start();
        View row = list().getChildAt(0);
        swipe(row);
        shot("swiped");
        // A tap at 90% of the width within the swiped row's band undoes the swipe. The row returns
        // to translation 0 and stays stored.
        tap(list().getWidth() * .9f, row.getTop() + row.getHeight() / 2f);
        idle(500);
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals(0f, list().getChildAt(0).getTranslationX(), 0f);
        assertTrue(listed("m1"));
        swipe(list().getChildAt(0));
        // A tap elsewhere, 5 px above the list's bottom, commits the delete and leaves the
        // empty-list text showing.
        tap(list().getWidth() / 2f, list().getHeight() - 5);
        until(() -> list().getAdapter().getItemCount() == 0);
        assertFalse(listed("m1"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.noMessagesText).getVisibility());
    }

    @Test public void deleteAll() throws Exception {
        store("m1", "new", "+12125559876", "one");
        store("m2", "opened", "+12125551111", "two");
        start();
        shadowOf(a).clickMenuItem(R.id.menu_delete_all);
        click(AlertDialog.BUTTON_POSITIVE);
        until(() -> list().getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.noMessagesText).getVisibility());
        MessageDB db = new MessageDB(app);
        assertEquals(0, db.getMessagesForDisplay().size());
        db.close();
    }

    @Test public void menuItems() throws Exception {
        TokenUtil.storePhone(app, StubServer.PHONE);
        start();
        // The first start launches the tutorial; after it has run once, a check-only tutorial
        // reports nothing new.
        Intent tutorial = shadowOf(a).getNextStartedActivity();
        assertEquals(Tutorial.class.getName(), tutorial.getComponent().getClassName());
        Robolectric.buildActivity(Tutorial.class, tutorial).setup();
        assertFalse("once per version", Tutorial.construct(Tutorial.Mode.MODE_CheckOnly, a).getHasNewItem());

        shadowOf(a).clickMenuItem(R.id.menu_about);
        String about = shadowOf(dialog()).getMessage().toString();
        // The about text must contain 1.0 and the phone number stored at the top, written with
        // dashes.
        assertTrue(about, about.contains("1.0") && about.contains("212-555-0123"));

        shadowOf(a).clickMenuItem(R.id.view_full_tutorial);
        assertEquals(2, shadowOf(a).getNextStartedActivity().getIntExtra("mode", -1));

        shadowOf(a).clickMenuItem(R.id.menu_feedback);
        // Feedback starts a chooser whose EXTRA_INTENT is the send intent with two attachments:
        // the first non-empty, the second existing.
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        java.util.ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        assertTrue(new File(files.get(0).getPath()).length() > 0);
        assertTrue(new File(files.get(1).getPath()).exists());

        // The permissions item shows while permissions are missing and hides once all are granted
        // and the menu is rebuilt.
        assertTrue(toolbar().getMenu().findItem(R.id.menu_permissions).isVisible());
        grantAll();
        a.invalidateOptionsMenu();
        idle(100);
        assertFalse(toolbar().getMenu().findItem(R.id.menu_permissions).isVisible());
        a.doDisplayPermissionsCheckOptionProtocol();
    }

    @Test public void logOut() throws Exception {
        start();
        shadowOf(a).clickMenuItem(R.id.menu_logOut);
        idle(100);
        AlertDialog login = dialog();
        // The login dialog's custom view holds a group whose first two children are the user and
        // password fields.
        android.view.ViewGroup fields = (android.view.ViewGroup) ((android.view.ViewGroup) login.findViewById(android.R.id.custom)).getChildAt(0);
        ((TextView) fields.getChildAt(0)).setText(StubServer.USER);
        ((TextView) fields.getChildAt(1)).setText(StubServer.PASSWORD);
        click(AlertDialog.BUTTON_POSITIVE);
        until(a::isFinishing);
        Intent again = shadowOf(a).getNextStartedActivity();
        while (again != null && !MainActivity.class.getName().equals(again.getComponent().getClassName())) again = shadowOf(a).getNextStartedActivity();
        assertNotNull(again);
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // A second start finds the new token; this time cancelling the login dialog finishes the
        // screen and clears the token.
        start();
        assertNotNull(new SharedPreferencesAuthTokenStorage(app).getAccessToken());
        shadowOf(a).clickMenuItem(R.id.menu_logOut);
        idle(100);
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
        assertNull(new SharedPreferencesAuthTokenStorage(app).getAccessToken());
    }

    @Test public void noInternetItemAndDialog() throws Exception {
        server.stop();
        start();
        // With the server down from the start, the list stays empty and the toolbar gains a
        // no-internet item whose dialog reports no network.
        assertEquals(View.VISIBLE, a.findViewById(R.id.noMessagesText).getVisibility());
        until(() -> toolbar().getMenu().findItem(R.id.no_internet).isVisible());
        shadowOf(a).clickMenuItem(R.id.no_internet);
        assertEquals(a.getString(R.string.no_network_detected), shadowOf(dialog()).getMessage().toString());
        server.start();
    }

    /** Answers the screen's last permission request as the system does. */
    private void answer(boolean grant) throws Exception {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        if (grant) shadowOf(app).grantPermissions(r.requestedPermissions);
        java.lang.reflect.Method m = android.app.Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
        m.setAccessible(true);
        // Calls Activity's hidden dispatchRequestPermissionsResult with the extras the system
        // uses, so the screen's own result handling runs. Only one result is sent: 0 for granted,
        // -1 for denied.
        m.invoke(a, r.requestCode, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", r.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{grant ? 0 : -1}));
    }

    @Test public void permissionsBanner() throws Exception {
        // Asking for a rationale on phone state makes the banner show, and its OK button first
        // explains the phone permission.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PERMS[0], true);
        start();
        View banner = a.findViewById(R.id.permissionIssueLayout);
        assertEquals(View.VISIBLE, banner.getVisibility());
        a.findViewById(R.id.bannerOkButton).performClick();
        assertEquals(a.getString(R.string.permissions_reason_phone), shadowOf(dialog()).getMessage().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        // Each permission is requested alone, in PERMS order; all are granted except index 2,
        // READ_CONTACTS.
        for (int i = 0; i < PERMS.length; i++) {
            assertEquals(PERMS[i], shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
            answer(i != 2);
        }
        // The denied contacts permission leads to a dialog naming Contacts; its positive button
        // opens the app's settings, and the banner hides.
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("Contacts"));
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test public void panelActions() throws Exception {
        store("m1", "new", "+12125551234", "Sam here, call me.");
        store("m2", "new", "+12125559876", "Who is this?");
        // Only READ_CONTACTS is granted here; the other permissions stay denied.
        shadowOf(app).grantPermissions(PERMS[2]);
        start();
        assertEquals("Sam Lee", ((TextView) list().getChildAt(1).findViewById(R.id.callerIdText)).getText().toString());
        open(1);
        a.findViewById(R.id.contactImage).performClick();
        Intent contact = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, contact.getAction());
        assertEquals(ContactsContract.Contacts.getLookupUri(7L, "sam"), contact.getData());
        a.findViewById(R.id.toDialerImage).performClick();
        idle(50);
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+12125551234", call.getDataString());
        a.findViewById(R.id.toMessageImage).performClick();
        assertEquals("sms:+12125551234", shadowOf(a).getNextStartedActivity().getDataString());
        // A long press on the transcription copies its text to the clipboard.
        a.findViewById(R.id.transcriptionEdit).performLongClick();
        ClipboardManager cb = (ClipboardManager) a.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("Sam here, call me.", cb.getPrimaryClip().getItemAt(0).getText().toString());
        a.onBackPressed();
        until(() -> !panelOpen());
        // Registers an activity that handles the contact insert action, so the unknown caller's
        // contact button starts an insert carrying the number.
        android.content.ComponentName people = new android.content.ComponentName("com.android.contacts", "Editor");
        android.content.IntentFilter insert = new android.content.IntentFilter(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_TYPE);
        insert.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(people);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(people, insert);
        open(0);
        a.findViewById(R.id.contactImage).performClick();
        Intent add = shadowOf(a).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, add.getAction());
        assertEquals("+12125559876", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test public void testScreenToolbar() {
        Toolbar bar = Robolectric.buildActivity(test_voicemail.class).setup().get().findViewById(R.id.toolbar);
        assertEquals("Visual Voicemail", bar.getTitle().toString());
        assertEquals("Test screen", bar.getSubtitle().toString());
    }

    // ---- branches

    @Test public void downloadingMessageIsNotOpened() throws Exception {
        store("m1", "new", "+12125559876", null);
        start();
        MessageDB db = new MessageDB(app);
        db.putMsgType("m1", "downloading");
        db.close();
        app.sendBroadcast(new Intent("com.telvelix.fpvvm.DOWNLOADER_UPDATE").putExtra("com.telvelix.fpvvm.download.request",
                "com.telvelix.fpvvm.download.update_vm").putExtra("com.telvelix.fpvvm.download.msg_id", "m1"));
        idle(200);
        // A message marked downloading and announced by the downloader's update broadcast shows
        // its loading view; tapping it neither opens the panel nor changes its type.
        assertEquals(View.VISIBLE, list().getChildAt(0).findViewById(R.id.loadingInterface).getVisibility());
        list().getChildAt(0).performClick();
        idle(800);
        assertFalse(panelOpen());
        assertEquals("downloading", stored("m1").getMsgType());
    }

    @Test public void signInStartsOnceMissingPermissionsAreGranted() throws Exception {
        shadowOf(app.getSystemService(android.telephony.SubscriptionManager.class)).setActiveSubscriptionInfos(
                org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setIccId(StubServer.SIM).buildSubscriptionInfo());
        start();
        // Without permissions no sign-in happens; after granting, a stop and restart cycle starts
        // it.
        assertNull(new SharedPreferencesAuthTokenStorage(app).getAccessToken());
        grantAll();
        c.pause().stop().restart().start().resume();
        until(() -> new SharedPreferencesAuthTokenStorage(app).getAccessToken() != null);
    }

    @Test public void selectionFollowsTheVoicemailOfARecycledRow() throws Exception {
        store("m1", "new", "+12125559876", null);
        store("m2", "new", "+12125551111", null);
        start();
        VoiceMailRecyclerViewAdapter adapter = (VoiceMailRecyclerViewAdapter) list().getAdapter();
        adapter.setInSelectionMode(true);
        VoiceMailRecyclerViewAdapter.ViewHolder row = adapter.onCreateViewHolder(list(), 0);
        adapter.onBindViewHolder(row, 0);
        // One holder is bound to position 0 and clicked, then rebound to position 1 and clicked.
        // Both voicemails must end up selected, not the first one twice.
        row.getBinding().mainLayout.performClick();
        adapter.onBindViewHolder(row, 1);
        row.getBinding().mainLayout.performClick();
        assertEquals(2, adapter.getSelectedItems().size());
    }

    @Test public void failedDeleteKeepsRow() throws Exception {
        store("m1", "new", "+12125559876", "one");
        start();
        open(0);
        MessageDB db = new MessageDB(app);
        // Clearing the database under an open panel makes the delete fail, so the row count stays
        // 1 and the panel stays open.
        db.clearAll();
        db.close();
        a.findViewById(R.id.deleteImage).performClick();
        click(AlertDialog.BUTTON_POSITIVE);
        idle(1500);
        assertEquals(1, list().getAdapter().getItemCount());
        assertTrue(panelOpen());
    }
}
