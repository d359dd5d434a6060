/*
 * Opens each screen from the intent Android would give it and waits for its posted work. It checks
 * a few views, then writes a PNG of the window to target/screens through Start's bitmap and png
 * helpers. Native graphics mode makes that drawing produce real pixels. The main screen runs on a
 * phone whose SIM and device the stub server knows, with the voicemail entitlement granted. That
 * test waits for the entitlement check to finish before drawing.
 */
package com.telvelix.vvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvelix.acl.ServerTestBase;
import com.telvelix.acl.model.Entitlement;
import com.telvelix.vvm.FpVoicemailSystem.Interaction.Tutorials.Tutorial;
import com.telvelix.vvm.utils.MyUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.io.File;
import java.util.concurrent.TimeUnit;

import stub.server.StubServer;

/** Each screen built from its intent as Android builds it, its views found, and a PNG of it in target/screens. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest extends ServerTestBase {

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() runs the activity through create, start and resume; the idle then runs whatever
        // those steps posted.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void shot(Activity activity, String name) throws Exception {
        // Idles first so pending layout and drawing work is applied; png returns false when the
        // bitmap could not be encoded, which fails the test.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Start.png(Start.bitmap(activity.getWindow().getDecorView()), new File("target/screens/" + name + ".png")));
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(Activity activity, int id) {
        // isShown holds only when the view and every ancestor up to the window are visible.
        return activity.findViewById(id).isShown();
    }

    @Test
    public void splashFromTheLauncher() throws Exception {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The manifest's launcher entry must resolve to the splash screen.
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        Activity splash = open(SplashActivity.class, launcher);
        shot(splash, "splash");
        // The splash layout is the first child of the content frame; it must hold the app name at
        // index 0 and a progress bar at index 1.
        ViewGroup layout = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(context.getString(R.string.app_name), ((TextView) layout.getChildAt(0)).getText().toString());
        assertTrue(layout.getChildAt(1) instanceof ProgressBar);
    }

    @Test
    public void paywall() throws Exception {
        Activity paywall = open(PaywallActivity.class, new Intent(context, PaywallActivity.class));
        shot(paywall, "paywall");
        assertEquals(context.getString(R.string.subscribe), text(paywall, R.id.top));
        assertEquals(context.getString(R.string.no_thanks), text(paywall, R.id.bottom));
        assertTrue(shown(paywall, R.id.promoImage));
    }

    @Test
    public void mainBehindTheEntitlementCheck() throws Exception {
        // One active subscription with the stub server's SIM ICCID, plus its device ID, so the app
        // reports a phone the server knows.
        shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setIccId(StubServer.SIM).buildSubscriptionInfo());
        shadowOf(context.getSystemService(TelephonyManager.class)).setDeviceId(StubServer.DEVICE);
        // Runtime permissions are granted up front so the app's permission checks pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS,
                Manifest.permission.BLUETOOTH);
        // Makes the stub server grant the VOICEMAIL entitlement.
        server.grant("VOICEMAIL");
        Activity main = open(MainActivity.class, new Intent(context, MainActivity.class));
        String entitlement = MyUtils.EntitlmentHash(Entitlement.VOICEMAIL);
        // Waits up to 30 seconds, advancing the looper 50 ms per round, until the stamp for the
        // voicemail entitlement exists and the empty-list text shows.
        for (long end = System.currentTimeMillis() + 30000; !MyUtils.StampDoesExist(main, entitlement) || !shown(main, R.id.noMessagesText); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
        shot(main, "main");
        // The main screen must still be open once the check has passed.
        assertFalse(main.isFinishing());
        assertEquals(context.getString(R.string.app_name), ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(shown(main, R.id.list));
    }

    @Test
    public void recorder() throws Exception {
        Activity recorder = open(NewMessageRecorder.class, new Intent(context, NewMessageRecorder.class));
        shot(recorder, "recorder");
        assertEquals(context.getString(R.string.record), text(recorder, R.id.start_btn));
        assertTrue(shown(recorder, R.id.start_btn) && shown(recorder, R.id.play_btn) && shown(recorder, R.id.cancel_btn));
        // Before any recording, neither the upload button nor the recording panel is shown.
        assertFalse(shown(recorder, R.id.upload_btn) || shown(recorder, R.id.recordingLayout));
    }

    @Test
    public void testVoicemail() throws Exception {
        Activity test = open(test_voicemail.class, new Intent(context, test_voicemail.class));
        shot(test, "test_voicemail");
        assertTrue(shown(test, R.id.toolbar));
        assertEquals(context.getString(R.string.app_name), ((Toolbar) test.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void tutorial() throws Exception {
        Activity tutorial = open(Tutorial.class, new Intent(context, Tutorial.class).putExtra("mode", 2));
        shot(tutorial, "tutorial");
        assertEquals(context.getString(R.string.tutorial_title), text(tutorial, R.id.tutorialTitle));
        assertTrue(shown(tutorial, R.id.tutorialDone));
    }
}
