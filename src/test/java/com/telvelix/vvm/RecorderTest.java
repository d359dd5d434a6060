/*
 * Drives the greeting recorder screen against a fake microphone. Each test opens a fresh screen,
 * presses its buttons and idles the main looper so the screen's posted work runs. It then checks
 * the views, the WAV file the screen writes and what the stub server stores. The audio source
 * hands out PCM once and then only silence, so a finished take must equal wav(PCM) byte for byte.
 * Uploads run in a RestWebService that the test builds by hand from the intent the screen fires.
 */
package com.telvelix.vvm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telvelix.acl.ServerTestBase;
import com.telvelix.acl.requests.LoginPasswordAuthRequest;
import com.telvelix.vvm.FpVoicemailSystem.TokenUtil;
import com.telvelix.vvm.network.RestWebService;
import com.telvelix.vvm.utils.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stub.server.StubServer;

/** The greeting recorder on a microphone the test feeds: record, play back, upload, cancel. */
@Config(shadows = Start.PendingResults.class)
public class RecorderTest extends ServerTestBase {
    /** Half a second of a 440 Hz tone, 16-bit little-endian PCM at 8 kHz. */
    private static final byte[] PCM = new byte[8000];
    static {
        // 8000 bytes hold 4000 two-byte samples, which at 8000 samples a second is half a second;
        // each sample is the tone's value at i/8000 seconds scaled to 12000, well inside the
        // 16-bit range.
        for (int i = 0; i < PCM.length / 2; i++) {
            short s = (short) (Math.sin(i * 2 * Math.PI * 440 / 8000) * 12000);
            // Low byte first, then high byte: a sample of 300 (0x012C) is stored as 0x2C, then
            // 0x01.
            PCM[2 * i] = (byte) s;
            PCM[2 * i + 1] = (byte) (s >> 8);
        }
    }
    /**
     * Bytes of PCM handed out so far; volatile so the test thread's polls see the count the
     * reading side advances.
     */
    private volatile int fed;
    private ActivityController<NewMessageRecorder> controller;
    private NewMessageRecorder screen;
    private File greeting;

    @Before
    public void open() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                // Hands out the next part of PCM, at most size bytes: with 1024-byte reads the
                // first seven take 7168 bytes, the eighth takes the last 832, and later reads get
                // n of 0.
                int n = Math.min(size, PCM.length - fed);
                // Once PCM is used up the microphone gives nothing rather than repeating it, and
                // the short sleep slows a reader that keeps polling.
                if (n == 0) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so the code that called the read can still
                        // see the interruption.
                        Thread.currentThread().interrupt();
                    }
                    return 0;
                }
                System.arraycopy(PCM, fed, buffer, offset, n);
                fed += n;
                return n;
            }
        });
        // The file the tests expect the screen to record into.
        greeting = new File(FileUtil.getWriteableDir(context), "newGreeting.wav");
        // Registers 100000 total, free and available blocks for its folder so the screen finds
        // enough space; the low-space test lowers these counts later.
        ShadowStatFs.registerStats(greeting.getParentFile(), 100000, 100000, 100000);
        // setup() takes the screen through create, start and resume, so it is on screen before the
        // first press.
        controller = Robolectric.buildActivity(NewMessageRecorder.class).setup();
        screen = controller.get();
    }

    private <T extends View> T view(int id) {
        return screen.findViewById(id);
    }

    /**
     * Idling after the click runs what the click posted to the main looper before the caller
     * asserts.
     */
    private void press(int id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 20 ms for up to 30 seconds, idling the main looper each round so UI updates
     * posted from other threads are applied; fails with "timed out" past the deadline.
     */
    private void waitFor(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * One complete take: start, wait until every byte of PCM has been read, then stop.
     */
    private void record() throws Exception {
        press(R.id.start_btn);
        waitFor(() -> fed == PCM.length);
        press(R.id.start_btn);
    }

    /** The WAV file that holds PCM. */
    static byte[] wav(byte[] pcm) {
        // A 44-byte header, then the samples. The header holds the RIFF size (36 + data length)
        // and a 16-byte fmt chunk: format 1, one channel, 8000 Hz, 16000 bytes a second, 2-byte
        // frames of 16 bits. It ends with the data chunk header. For the 8000 bytes of PCM that
        // gives a RIFF size of 8036 and 8044 bytes in all.
        ByteBuffer b = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(pcm.length).put(pcm);
        return b.array();
    }

    /**
     * The bulb image is visible only while recording, so its visibility stands for the recording
     * state.
     */
    private boolean recording() {
        return view(R.id.bulbImage).getVisibility() == View.VISIBLE;
    }

    @Test
    public void recordsTheMicrophoneIntoTheGreetingUntilTheSecondPress() throws Exception {
        press(R.id.start_btn);
        assertTrue(recording());
        assertEquals(View.VISIBLE, view(R.id.recordingLayout).getVisibility());
        assertFalse(view(R.id.play_btn).isEnabled());
        // Progress and timer are checked only after all of PCM has been read, which gives the
        // screen time to advance them.
        waitFor(() -> fed == PCM.length && ((ProgressBar) view(R.id.progressBar1)).getProgress() > 0);
        assertTrue(((TextView) view(R.id.timerText)).getText().toString().matches("00:\\d\\d"));
        assertEquals("20:00", ((TextView) view(R.id.maxTimeText)).getText().toString());

        press(R.id.start_btn);
        // The file holds the tone exactly once, with nothing added by the silent reads that
        // followed it.
        assertArrayEquals(wav(PCM), Files.readAllBytes(greeting.toPath()));
        assertFalse(recording());
        assertFalse(((ToggleButton) view(R.id.start_btn)).isChecked());
        assertEquals(View.GONE, view(R.id.recordingLayout).getVisibility());
        assertTrue(view(R.id.play_btn).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.upload_btn).getVisibility());
    }

    @Test
    public void recordingStopsByItselfAtTwentySeconds() throws Exception {
        long start = System.currentTimeMillis();
        press(R.id.start_btn);
        // Nothing presses stop here; waitFor's 30-second limit leaves room for the 20-second cap.
        waitFor(() -> !recording());
        assertTrue(System.currentTimeMillis() - start >= 20000);
        assertTrue(((ProgressBar) view(R.id.progressBar1)).getProgress() >= 95);
        assertFalse(((ToggleButton) view(R.id.start_btn)).isChecked());
        assertArrayEquals(wav(PCM), Files.readAllBytes(greeting.toPath()));
        // After the automatic stop, the same button must start a new take, and the next press ends
        // it.
        press(R.id.start_btn);
        assertTrue(recording());
        press(R.id.start_btn);
    }

    @Test
    public void playsTheGreetingWithStopOnTheButtonUntilItEnds() throws Exception {
        record();
        // Tells the shadow player the file lasts 500 ms and prepares without delay, so playback
        // ends after 500 ms of looper time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(greeting.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(500, 0));
        press(R.id.play_btn);
        assertEquals(screen.getString(R.string.stop), ((TextView) view(R.id.play_btn)).getText().toString());
        assertFalse(view(R.id.start_btn).isEnabled());
        assertFalse(view(R.id.upload_btn).isEnabled());
        // Advances the main looper's clock by those 500 ms, letting the player complete and the
        // screen restore its buttons.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        assertEquals(screen.getString(R.string.play), ((TextView) view(R.id.play_btn)).getText().toString());
        assertTrue(view(R.id.start_btn).isEnabled());
        assertTrue(view(R.id.upload_btn).isEnabled());
    }

    @Test
    public void leavingDuringPlaybackEndsItAndPlayStartsAgainOnReturn() throws Exception {
        record();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(greeting.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(500, 0));
        press(R.id.play_btn);
        // Pausing and resuming the screen mid-playback must put the button back to play and
        // re-enable record.
        controller.pause().resume();
        assertEquals(screen.getString(R.string.play), ((TextView) view(R.id.play_btn)).getText().toString());
        assertTrue(view(R.id.start_btn).isEnabled());
        press(R.id.play_btn);
        assertEquals(screen.getString(R.string.stop), ((TextView) view(R.id.play_btn)).getText().toString());
    }

    /** Records, signs in and presses upload; RestWebService runs the intent the screen started. */
    private AlertDialog upload(boolean expired) throws Exception {
        // Signs in to the stub server and makes the access token current so the upload carries it;
        // with expired set, the server then expires its tokens and the upload is expected to be
        // refused with TOKEN_REJECTED.
        TokenUtil.setCurrentToken(run(new LoginPasswordAuthRequest(context, StubServer.USER, StubServer.PASSWORD)).getAccessToken());
        if (expired) {
            server.expireAccessTokens();
        }
        record();
        press(R.id.upload_btn);
        // The screen does not upload by itself; the test takes the service intent the screen
        // started and runs it in a service built here.
        Intent started = shadowOf(screen).getNextStartedService();
        assertEquals(RestWebService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(RestWebService.class, started).create().startCommand(0, 1);
        // A progress dialog shows while the upload runs, so the first other dialog to appear is
        // the result.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void uploadStoresTheGreetingAndTheSavedDialogClosesTheScreen() throws Exception {
        AlertDialog saved = upload(false);
        // The stub server must hold exactly the file that was recorded.
        assertArrayEquals(wav(PCM), server.greeting());
        assertEquals(screen.getString(R.string.message_saved), shadowOf(saved).getMessage().toString());
        assertEquals(screen.getString(R.string.upload_complete), shadowOf(saved).getTitle().toString());
        // Confirming the saved dialog must finish the screen.
        saved.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void refusedUploadShowsTheErrorAndStays() throws Exception {
        AlertDialog error = upload(true);
        // A refused upload leaves nothing on the server.
        assertNull(server.greeting());
        assertEquals(screen.getString(R.string.upload_error), shadowOf(error).getMessage().toString());
        // The title is the error title followed by the request status as its ordinal.
        assertEquals(screen.getString(R.string.error_dialog_title) + " - " + RestWebService.RequestStatus.TOKEN_REJECTED.ordinal(),
                shadowOf(error).getTitle().toString());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void lowSpaceRefusesARecordingButNeverTheStop() throws Exception {
        // Recording starts while space is ample; free space then drops to 100 blocks before the
        // stop.
        press(R.id.start_btn);
        ShadowStatFs.registerStats(greeting.getParentFile(), 100000, 100, 100);
        // Stopping must still succeed with low space and leave the take ready to upload.
        press(R.id.start_btn);
        assertFalse(recording());
        assertEquals(View.VISIBLE, view(R.id.upload_btn).getVisibility());

        // A new take is refused while space is low: the toggle goes back to unchecked and the
        // memory-full dialog shows.
        press(R.id.start_btn);
        assertFalse(recording());
        assertFalse(((ToggleButton) view(R.id.start_btn)).isChecked());
        assertEquals(screen.getString(R.string.memory_full_error_dialog_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void cancelClosesTheScreen() {
        press(R.id.cancel_btn);
        assertTrue(screen.isFinishing());
    }
}
