/*
 * Runs the whole app under Robolectric against the stub server and records each screen a user
 * would see. The test launches the launcher activity in a Host and loops. Each round, step idles
 * the looper and runs started services, and describe turns the top screen and any dialog into
 * text. A screen that has held for half a second, or is about to be replaced, is printed and
 * drawn. Only then does follow start new activities and close finished ones. PendingResults stands
 * in for the system's delivery of pending results.
 */
package com.telvelix.vvm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSubscriptionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import stub.server.StubServer;

/**
 * The start command (see the README): runs the app under Robolectric against the server stand-in, on a phone
 * whose SIM the server knows, and shows each screen it reaches, printed and drawn to target/start/. It plays
 * the system's part only: it creates what the app starts, idles the main looper and delivers results.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Start.PendingResults.class)
public class Start {

    @Test
    public void start() throws Exception {
        // The server runs for the whole test and is stopped in finally even when a step throws.
        StubServer server = new StubServer(null).start();
        try {
            Host host = new Host(StubServer.SIM);
            System.out.println("Application: " + host.app.getClass().getName());
            host.launch();
            // seen is the latest description and changed the time it last differed; shown is the
            // last one printed.
            String seen = null, shown = null;
            int n = 0;
            long changed = System.currentTimeMillis();
            // The loop ends after 60 seconds, or as soon as no activity is left.
            for (long end = changed + 60000; System.currentTimeMillis() < end && host.top() != null; ) {
                host.step();
                String screen = host.describe();
                if (!screen.equals(seen)) {
                    seen = screen;
                    changed = System.currentTimeMillis();
                }
                long still = System.currentTimeMillis() - changed;
                // A new screen is printed once it has held for over 500 ms, or sooner when leaving
                // reports it is about to be replaced, so a brief screen is still captured.
                if (!screen.equals(shown) && (still > 500 || host.leaving())) {
                    // Files are numbered in order, as in 01-SplashActivity.png.
                    File png = host.draw(String.format("%02d-%s", ++n, host.top().getClass().getSimpleName()));
                    System.out.println("\n== Screen " + n + " (" + png + ")\n" + screen);
                    shown = screen;
                } else if (still > 5000) {
                    break;
                }
                // Follows only after drawing, so a screen is captured before its replacement
                // starts or it closes.
                host.follow();
            }
            System.out.println("\n== Ends on " + (host.top() == null ? "no screen: the app closed" : host.top().getClass().getName()));
        } finally {
            server.stop();
        }
    }

    /** The system's part of Activity.createPendingResult, which Robolectric leaves out: a sent result reaches onActivityResult. */
    @Implements(Activity.class)
    public static class PendingResults extends ShadowActivity {
        @Implementation
        protected PendingIntent createPendingResult(final int requestCode, Intent data, int flags) {
            final Activity activity = realActivity;
            // The action pairs the activity's identity hash with the request code, as in
            // result.<hash>.7, so each pending result reaches its own receiver.
            String action = "result." + System.identityHashCode(activity) + "." + requestCode;
            activity.getApplicationContext().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A broadcast on that action hands the sender's result code and the sent
                    // intent to onActivityResult under the original request code.
                    shadowOf(activity).callOnActivityResult(requestCode, getResultCode(), intent);
                }
            }, new IntentFilter(action));
            // The broadcast carries data's extras; FLAG_MUTABLE lets the sender fill in the result
            // intent when it sends.
            return PendingIntent.getBroadcast(activity, requestCode, new Intent(action).putExtras(data), flags | PendingIntent.FLAG_MUTABLE);
        }
    }

    /** A phone with one SIM, on which the app runs: it starts the activities and services the app starts. */
    public static class Host {
        public final Application app = RuntimeEnvironment.getApplication();
        /**
         * Activities on screen, most recent first; peek gives the top one.
         */
        private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
        /**
         * Counts service starts so each start command gets a new ID.
         */
        private int startId;

        public Host(String iccid) {
            // One active subscription with the given ICCID, and the same number as SIM serial, so
            // the app sees that SIM.
            ShadowSubscriptionManager subscriptions = shadowOf(app.getSystemService(SubscriptionManager.class));
            subscriptions.setActiveSubscriptionInfos(ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                    .setId(1).setIccId(iccid).buildSubscriptionInfo());
            shadowOf(app.getSystemService(TelephonyManager.class)).setSimSerialNumber(iccid);
        }

        /** Starts the activity of the app's launcher intent. */
        public Activity launch() {
            start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            return top();
        }

        @SuppressWarnings("unchecked")
        public void start(Intent intent) {
            // An intent with no component, or one outside this app's package, is printed and
            // dropped, since only this app's activities can be built here.
            if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
                System.out.println("(leaves the app: " + intent + ")");
                return;
            }
            try {
                // Follows Android's order: the screen below pauses, the new one is created and
                // resumed, then the one below stops.
                ActivityController<? extends Activity> below = activities.peek();
                if (below != null) {
                    below.pause();
                }
                // setup() takes the new activity through create, start and resume; a class name
                // that is not found becomes an IllegalStateException.
                activities.push(Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup());
                if (below != null) {
                    below.stop();
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        public Activity top() {
            return activities.isEmpty() ? null : activities.peek().get();
        }

        /** Idles the main looper and runs the services the app started; waits a little for the network. */
        @SuppressWarnings("unchecked")
        public void step() throws Exception {
            // The first idle runs pending UI work, so services it starts are queued before the
            // drain.
            shadowOf(Looper.getMainLooper()).idle();
            // Each started service gets a new instance, is created and receives one start command
            // with the next ID; the loop runs until none are pending, including any those services
            // started.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                Robolectric.buildService((Class<Service>) Class.forName(intent.getComponent().getClassName()), intent)
                        .create().startCommand(0, ++startId);
            }
            // A short sleep lets network threads progress; the second idle runs what they posted
            // back.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        /** True when the screen is about to change: an activity was started or the top one finished. */
        public boolean leaving() {
            // peekNextStartedActivity looks without consuming, so follow still finds the intent.
            return shadowOf(app).peekNextStartedActivity() != null || (top() != null && top().isFinishing());
        }

        /** Shows the activities the app started and closes the finished ones. */
        public void follow() {
            // Starts every queued activity in the order the app started them.
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                start(intent);
            }
            // Closes finished activities from the top down; each one revealed is restarted and
            // resumed, and the loop goes on if it is finishing too.
            while (!activities.isEmpty() && activities.peek().get().isFinishing()) {
                activities.pop().pause().stop().destroy();
                if (!activities.isEmpty()) {
                    activities.peek().restart().resume();
                }
            }
        }

        /** Steps until the condition holds; fails after 20 seconds. */
        public void until(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
            // The condition is checked before each step, so one already true returns at once;
            // otherwise it steps until the condition holds or 20 seconds pass.
            for (long end = System.currentTimeMillis() + 20000; !condition.call(); step()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
            }
        }

        /** The dialog on top, if one is showing. */
        public static Dialog dialog() {
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            // Scans from the newest dialog back and returns the latest still showing, skipping
            // ones shown earlier and since dismissed.
            for (int i = dialogs.size() - 1; i >= 0; i--) {
                if (dialogs.get(i).isShowing()) {
                    return dialogs.get(i);
                }
            }
            return null;
        }

        /** The activity, its visible texts, images and spinners, and the dialog's title, message and buttons. */
        public String describe() {
            // The text starts with the class name, then "screen:" and each visible text in
            // brackets, as in screen: [Title] (spinner).
            StringBuilder text = new StringBuilder(top().getClass().getName()).append("\n  screen:");
            texts(top().getWindow().getDecorView(), text);
            Dialog dialog = dialog();
            if (dialog instanceof AlertDialog) {
                AlertDialog alert = (AlertDialog) dialog;
                text.append("\n  dialog: title \"").append(shadowOf(alert).getTitle())
                        .append("\", message \"").append(shadowOf(alert).getMessage()).append("\", buttons");
                // Lists only visible buttons, in positive, negative, neutral order, as in buttons
                // [OK] [Cancel].
                for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                    Button button = alert.getButton(which);
                    if (button != null && button.getVisibility() == View.VISIBLE) {
                        text.append(" [").append(button.getText()).append(']');
                    }
                }
                // dialog() returns only showing dialogs, so this marks a dialog that cannot be
                // cancelled.
                text.append(alert.isShowing() && shadowOf(alert).isCancelable() ? "" : " (not cancelable)");
            } else if (dialog != null) {
                text.append("\n  dialog:");
                texts(dialog.getWindow().getDecorView(), text);
            }
            return text.toString();
        }

        private static void texts(View view, StringBuilder text) {
            // A view that is not visible hides its whole subtree, so its children are skipped too.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                // An empty field shows its hint instead; a view with neither adds nothing.
                CharSequence shown = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
                if (shown != null && shown.length() > 0) {
                    text.append(" [").append(shown).append(']');
                }
            } else if (view instanceof ProgressBar) {
                text.append(" (spinner)");
            } else if (view.getBackground() instanceof BitmapDrawable) {
                Bitmap image = ((BitmapDrawable) view.getBackground()).getBitmap();
                text.append(" (image ").append(image.getWidth()).append('x').append(image.getHeight()).append(')');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts(((ViewGroup) view).getChildAt(i), text);
                }
            }
        }

        /** Draws the screen, and the dialog over it, to target/start/name.png. */
        public File draw(String name) throws Exception {
            Bitmap bitmap = bitmap(top().getWindow().getDecorView());
            Canvas canvas = new Canvas(bitmap);
            Dialog dialog = dialog();
            if (dialog != null) {
                View window = dialog.getWindow().getDecorView();
                // Dims the screen with half-transparent black, then centres the dialog window: a
                // 1080-wide screen and a 900-wide dialog give a 90-pixel left offset.
                canvas.drawColor(Color.argb(128, 0, 0, 0));
                canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
            }
            File file = new File("target/start/" + name + ".png");
            png(bitmap, file);
            return file;
        }
    }

    /** The view as drawn, at least one pixel each way. */
    static Bitmap bitmap(View view) {
        // createBitmap rejects zero sizes, so a view not yet laid out still draws into a 1x1
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Writes the bitmap to the file as a PNG, making its folder; false when it could not be encoded. */
    static boolean png(Bitmap bitmap, File file) throws java.io.IOException {
        // Creates the target folders first; PNG is lossless, so the quality of 100 has no effect.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
