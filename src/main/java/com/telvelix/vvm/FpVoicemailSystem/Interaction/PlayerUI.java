/*
 * Drives playback of one voicemail audio file through a MediaPlayer on the voice-call stream, with
 * a play/pause button, a seek bar and raise-to-listen proximity handling. startMedia builds and
 * prepares a player asynchronously, and doMediaPreperation then wires up the progress loop, the
 * proximity sensor and the PREPAPRED listeners. Playing requests transient audio focus, and the
 * focus listener later plays, pauses or cancels as focus changes. The speaker, Bluetooth and
 * earpiece routes decide whether the proximity sensor is registered, and the sensor turns the
 * screen off or on and starts or pauses playback. setupPlayer must run before playback calls,
 * because it supplies the views, the AudioManager, the SensorManager and the context that most
 * methods use.
 */
package com.telvelix.vvm.FpVoicemailSystem.Interaction;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.telvelix.acl.util.ManageApiLevel;
import com.telvelix.vvm.FpVoicemailSystem.UriPackage;
import com.telvelix.vvm.FpVoicemailSystem.VoicemailHandling.VoicemailDownloadService;
import com.telvelix.vvm.R;
import com.telvelix.vvm.UriDeliverySystem.UriDelivery;
import com.telvelix.vvm.utils.MyUtils;
import com.telvelix.vvm.utils.RemoteReporting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Listeners registered with addListener receive only the events that their getEvents collection
 * contains.
 */
public class PlayerUI implements MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener {

    public enum Event {
        PREPAPRED,
        FINISHED_PLAYBACK,
        PLAYBACK_PROGRESS,
        PLAYBACK_BEGUN
    }

    /**
     * The field is static, so the speaker choice is shared by every instance and survives from one
     * player to the next.
     */
    private static boolean speakerPhone = false;
    /**
     * Guards regProximitySensor and unregProximitySensor so that the listener is registered at
     * most once and unregistered only when it is registered.
     */
    private boolean myProxiSensorIsReg;
    protected ManageApiLevel myTurnOffScreen;
    protected MediaPlayer mp = null;
    AudioManager audioManager = null;
    private SensorManager mySensorService;
    /**
     * Created on the constructing thread, so that thread's looper runs the 100 ms progress
     * updates.
     */
    private Handler mHandler = new Handler();
    private PowerManager.WakeLock mProximityWakeLock;
    private String myMediaTargetPath;
    private View myActivityFoundation;
    private Runnable myRestartMediaPlayer;
    private ImageButton btnPlay;
    private SeekBar songProgressBar;
    private ManageApiLevel myTurnOnScreen;
    /**
     * Set only at the end of doMediaPreperation and cleared when the player is released, so
     * hasAudio() is false while a player is still preparing.
     */
    private boolean myMpIsPrepared;
    private boolean didPlayState = false;
    private boolean myProxiSensorCancelled;
    private int myPreviousVolume;
    /**
     * Set from outside through setPlayState and read by the play button's click handler to choose
     * between playing and offering a download.
     */
    private PlayStates myPlayState;
    private Sensor myProximitySensor = null;
    private UriDelivery myUriDelivery;
    private Context myContext = null;

    List<PlayerUiEvent> myPlayerEvents = new ArrayList<PlayerUiEvent>(4);
    private AlertDialog myProxAlert = null;
    private boolean isPlaying;

    public PlayerUI() {
        // Registers the handler for the close request and builds both screen strategies before any
        // player exists, so the proximity listener can use them as soon as it is registered.
        setupUriPackages();
        myTurnOffScreen = turnOffScreen();
        myTurnOnScreen = turnOnScreen();
    }

    protected void setupUriPackages() {
        myUriDelivery = new UriDelivery(this);
        // A close request delivered through UriDelivery tears down playback through close(), which
        // is the same request the download dialog sends.
        myUriDelivery.result(UriPackage.InteractionAreaCloseRequest, new UriDelivery.Result() {
            @Override
            public void result(Uri uriPackage, Collection<Uri> destinationList, UriDelivery.Response.Status status) {
                close();
            }
        });
    }


    @NonNull
    protected ManageApiLevel turnOnScreen() {
        return new ManageApiLevel() {
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public boolean on21() {
                // Releases the proximity wake lock only when it is held, because releasing a lock
                // that is not held can throw.
                if(mProximityWakeLock != null && mProximityWakeLock.isHeld()) {
                    mProximityWakeLock.release();
                }
                return true;
            }

            @Override
            public boolean fallback() {
                myActivityFoundation.setVisibility(View.INVISIBLE);
                return true;
            }
        };
    }

    @NonNull
    protected ManageApiLevel turnOffScreen() {
        return new ManageApiLevel() {
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public boolean on21() {
                final PowerManager powerManager = (PowerManager) myContext.getSystemService(Context.POWER_SERVICE);
                // Reuses one proximity wake lock for the life of this object and creates it lazily
                // on the first near reading. Without reference counting, a single release undoes
                // any number of acquires.
                mProximityWakeLock = mProximityWakeLock != null ?  mProximityWakeLock : powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "FP Voicemail Lock");
                if(!mProximityWakeLock.isHeld()) {
                    mProximityWakeLock.setReferenceCounted(false);
                    mProximityWakeLock.acquire();
                }
                return true;
            }

            @Override
            public boolean fallback() {
                myActivityFoundation.setVisibility(View.VISIBLE);
                return true;
            }
        };
    }

    public void addListener(PlayerUiEvent observer) {
        myPlayerEvents.add(observer);
    }

    public void removeListener(PlayerUiEvent... observers) {
        for(PlayerUiEvent observer : observers)
            myPlayerEvents.remove(observer);
    }

    /**
     * Calls onEvent only for observers whose getEvents contains this event and skips all the
     * others.
     */
    public void triggerListeners(MediaPlayer mediaPlayer, Event event) {
        for(PlayerUiEvent observer : myPlayerEvents) {
            if(!observer.getEvents().contains(event))
                continue;
            observer.onEvent(mediaPlayer, event);
        }
    }

    /**
     * Used for PREPAPRED, so that matching observers get onEvent and then onSetSource with the
     * path of the file that was just prepared.
     */
    public void triggerListeners(MediaPlayer mediaPlayer, String songTitle, Event eventToTrigger) {
        for(PlayerUiEvent observer : myPlayerEvents) {
            if(!observer.getEvents().contains(eventToTrigger))
                continue;
            observer.onEvent(mediaPlayer, eventToTrigger);
            observer.onSetSource(songTitle);
        }
    }

    public boolean isSpeakerPhone() {
        return speakerPhone;
    }

    public boolean toggleSpeakerPhone() {
        return setSpeakerPhone(!speakerPhone);
    }

    public void setInteractiveViews(ImageButton btnPlay, SeekBar songProgressBar) {
        this.btnPlay = btnPlay;
        this.songProgressBar = songProgressBar;
    }

    /**
     * The choice is stored right away but applied to routing only when isPlaying() is true, which
     * includes a paused position past zero. Otherwise it takes effect in playAudio through
     * engageSpeakerSettings.
     */
    public boolean setSpeakerPhone(boolean booTurnSpeakerPhoneOn) {
        speakerPhone = booTurnSpeakerPhoneOn;
        if(isPlaying())
            engageSpeakerSettings();

        return speakerPhone;
    }

    protected void engageSpeakerSettings() {
        // With the speaker on, the ear is not near the phone, so the proximity sensor is dropped
        // unless it currently holds the screen off. A Bluetooth headset likewise needs no
        // proximity sensor, and only the earpiece route registers it.
        if(speakerPhone) {
            /*
            If the user has planed for the activity to stay in tact on proximity then
            we *must* continue to use proximity for turning off and on the screen
            */
            unregProximitySensor(false);
            changeAudioManagerToNormal();
        }
        else {
            if(MyUtils.getBluetoothHeadsetConnected()) {
                unregProximitySensor(false);
            }
            else {
                regProximitySensor();
            }
        }
        // Runs last, so the final speakerPhone value can be overridden to false when a Bluetooth
        // headset is connected.
        setAudioManagerSpeaker(speakerPhone);
    }

    protected void setPreviousVolume(int previousVolume) { myPreviousVolume = previousVolume; }

    protected int getPreviousVolume() { return myPreviousVolume; }

    protected int getVolumeFromStream() {
        return audioManager.getStreamVolume(getVolumeStream());
    }

    /**
     * Voice-call stream: the same stream is used for the player type, the audio focus request and
     * the volume save and restore.
     */
    protected int getVolumeStream() throws RuntimeException {
        return AudioManager.STREAM_VOICE_CALL;
    }

    /**
     * Writes the volume only when it differs from the value saved in playAudio. For example, a
     * saved 5 and a current 7 calls setVolumeForStream(5).
     */
    protected void restorePreviousVolumeIfVolume() {
        if(getPreviousVolume() == getVolumeFromStream()) {
            return;
        }
        setVolumeForStream(getPreviousVolume());
    }

    /**
     * Empty hook for subclasses, so restoring the volume has no effect unless it is overridden.
     */
    protected void setVolumeForStream(int volume) {
    }

    protected void storePreviousVolume() {
        setPreviousVolume(getVolumeFromStream());
    }

    protected void setAudioManagerSpeaker(boolean booIsSpeakerPhoneOn) {
        // Bluetooth wins unless the speaker was requested, and in that case audio goes over SCO
        // and the stored flag is forced to false.
        if(MyUtils.getBluetoothHeadsetConnected() & !booIsSpeakerPhoneOn) {
            audioManager.setSpeakerphoneOn(false);
            audioManager.setBluetoothScoOn(true);
            audioManager.startBluetoothSco();
            speakerPhone = false;
        }
        else {
            audioManager.setSpeakerphoneOn(booIsSpeakerPhoneOn);
            speakerPhone = booIsSpeakerPhoneOn;
        }
    }


    /*
    Cancel Playback should:
    1. Stop current audio stream to the MEDIA_STREAM (not play a new sound)
    2. Stop the wake lock but keep our Handler receiving the requests for feed back
    3. Stop our Proximity Sensor regardless of force

     */
    public boolean cancelPlayback() {
        // Acts only while the player is actually playing. A paused or unprepared player returns
        // false and nothing is released.
        if(hasAudio() == false)
            return false;

        try {
            if(mp.isPlaying()) {
                mp.stop();
                // The player is released but mp is not cleared here; it no longer counts as
                // prepared, so hasAudio() is false until the next preparation completes.
                mp.release();
                myMpIsPrepared = false;

                restorePreviousVolumeIfVolume();
                audioManager.abandonAudioFocus(myAudioFocusChangeListener);
                // Forced, so the sensor is dropped and the wake lock released even when proximity
                // has turned the screen off.
                unregProximitySensor(true);
                return true;
            }
        } catch(IllegalStateException e) {
            e.printStackTrace();
        }

        return false;
    }

    public void onPause() {

    }

    public void onStart() {

    }

    /*
    killPlayer should:
    1. Remove the instance of mediaplayer without regard the the other classes that are observing and engaged with communicating with it.
        a. Kill Instance of mediaplayer
        b. Kill myMpIsPrepared boolean
    2. Kill screen sleeping lock
    3. Unregister Proximity Sensor until further needed.
     */
    public void killPlayer() {
        try {
            if(mp != null) {
                // release() runs whether or not the preparation has finished.
                mp.release();

                myMpIsPrepared = false;
            }
            // Cleared, so hasAudio() stays false until the next preparation completes.
            mp = null;

            restorePreviousVolumeIfVolume();
            audioManager.abandonAudioFocus(myAudioFocusChangeListener);
            unregProximitySensor(true);

        } catch(IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gaining focus resumes playback, a transient or duckable loss pauses it, and a permanent loss
     * cancels and releases the player. Each case also sends a remote report.
     */
    private AudioManager.OnAudioFocusChangeListener myAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    RemoteReporting.singleton().report(myContext, "pui_audiofocus_gain");
                    playAudioWithFeedback();
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    RemoteReporting.singleton().report(myContext, "pui_audiofocus_transient");
                    pauseAudioWithFeedback();
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                    RemoteReporting.singleton().report(myContext, "pui_audiofocus_loss");
                    cancelPlayback();
                    break;
            }
        }
    };

    public void onStop() {
        // While proximity holds the screen off, the user is listening at the ear, so stopping the
        // activity leaves playback and the sensor untouched.
        if(mProximityWakeLock != null && mProximityWakeLock.isHeld()) // Don't pause if the proximity sensor is on
            return;
        pauseAudioWithFeedback();
        changeAudioManagerToNormal();
        restorePreviousVolumeIfVolume();
        audioManager.abandonAudioFocus(myAudioFocusChangeListener);
        unregProximitySensor(false);
    }

    protected void changeAudioManagerToNormal() {}

    protected void setupPlayer(final Context context, ImageButton btnPlay, SeekBar songProgressBar) {
        // Mediaplayer
        setInteractiveViews(btnPlay, songProgressBar);
        // setInteractiveViews must come first, because the paused icon is applied to the button it
        // stores.
        exePausedFeedback();

        mySensorService = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        myProximitySensor = mySensorService.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // The AudioManager and the context are assigned before setSpeakerPhone, because any
        // routing it applies goes through them.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        changeAudioManagerToNormal();

        songProgressBar.setOnSeekBarChangeListener(this);

        // Listening to play button click
        myContext = context;
        setSpeakerPhone(speakerPhone);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only CAN_PLAY and NEEDS_DOWNLOAD react to a click, and every other state leaves
                // the button inert.
                switch(getPlayState()) {
                    case CAN_PLAY:
                        toggleAudioPlayPause(true);
                        break;

                    case NEEDS_DOWNLOAD:
                        final AlertDialog downloadDialog = new AlertDialog.Builder(context).create();
                        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Confirming closes the interaction area, refreshes the
                                        // voicemail list and starts the download service in the
                                        // foreground-process mode.
                                        myUriDelivery.request(UriPackage.InteractionAreaCloseRequest, null).send();
                                        myUriDelivery.request(UriPackage.RefreshVoicemailList, null).send();
                                        VoicemailDownloadService.StartDownloadService(context, VoicemailDownloadService.IntentExtras.FOR_APP_FOREGROUND_PROCESS, false);
                                        break;
                                }
                            }
                        };
                        downloadDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(android.R.string.ok), positiveListener);
                        downloadDialog.setMessage(context.getResources().getString(R.string.downloading_all));
                        downloadDialog.show();
                        break;
                }
            }
        });
    }

    /**
     * Returns whether audio is playing after the toggle. It returns false when nothing is
     * prepared, and also when focus was refused.
     */
    public boolean toggleAudioPlayPause(boolean booWithFeedback) {
        if(hasAudio()) {
            if(audioIsPlaying()) {
                if(booWithFeedback)
                    pauseAudioWithFeedback();
                else
                    pauseAudio();
            } else {
                if(booWithFeedback)
                    playAudioWithFeedback();
                else
                    playAudio();
            }
        }
        return audioIsPlaying();
    }

    /**
     * Both conditions are needed, because a released player can stay referenced after
     * cancelPlayback, and a new player is referenced before its preparation finishes.
     */
    public boolean hasAudio() {return mp != null && myMpIsPrepared;}

    public boolean audioIsPlaying() {return hasAudio() && mp.isPlaying();}

    /**
     * Returns true only when this call started the player. It returns false if nothing is
     * prepared, the player is already playing, or focus is denied.
     */
    public boolean playAudio() {
        if(hasAudio() == false)
            return false;

        if(!mp.isPlaying()) {
            // Unless focus is granted, nothing plays and the user sees a dialog.
            if(audioManager.requestAudioFocus(myAudioFocusChangeListener, getVolumeStream(), AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                RemoteReporting.singleton().report(myContext, "pui_err_pop_focus_failed");
                new AlertDialog.Builder(myContext)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setMessage(R.string.ProcessBlockingPlayback)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return false;
            } else {
                String method = "play";
                // The report names the route, and Bluetooth takes precedence over the speaker, for
                // example "bluetooth" even when the speaker flag is on.
                if(MyUtils.getBluetoothHeadsetConnected()){
                    method = "bluetooth";
                }
                else if (speakerPhone){
                    method = "speaker";
                }
                MyUtils.SendReport(myContext, "voicemail_checked", "method", method);
                // The volume is saved before playback starts, so the stop, cancel and kill paths
                // can put it back.
                storePreviousVolume();
                mp.start();
                didPlayState = true;
                // Routing and proximity registration are applied only once playback starts, which
                // makes a speaker toggle made while idle take effect here.
                engageSpeakerSettings();
                triggerListeners(mp, Event.PLAYBACK_BEGUN);
                return true;
            }
        }
        return false;
    }

    public boolean pauseAudio() {
        if(hasAudio() == false)
            return false;
        if(mp.isPlaying()) {
            mp.pause();
            return true;
        }
        return false;
    }

    public boolean stopAudio() {
        if(hasAudio() == false)
            return false;
        if (audioIsPlaying()) {
            // Stops without releasing, and myMpIsPrepared stays true, so hasAudio() still reports
            // audio afterwards.
            mp.stop();
            restorePreviousVolumeIfVolume();
            audioManager.abandonAudioFocus(myAudioFocusChangeListener);
            changeAudioManagerToNormal();
            return true;
        }
        return false;
    }

    public boolean playAudioWithFeedback() {
        if(playAudio()) {
            exePlayFeedback();
            return true;
        }
        return false;
    }

    public boolean pauseAudioWithFeedback() {
        if(pauseAudio()) {
            exePausedFeedback();
            return true;
        }
        return false;
    }

    public boolean stopAudioWithFeedback() {
        if(stopAudio()) {
            exePausedFeedback();
            return true;
        }
        return false;
    }

    /**
     * Returns true whenever a prepared player existed, even if stop or release threw.
     */
    public boolean killAudio() {
        if(hasAudio() == false)
            return false;
        try {
            mp.stop();
            mp.release();
            myMpIsPrepared = false;
            restorePreviousVolumeIfVolume();
            audioManager.abandonAudioFocus(myAudioFocusChangeListener);
            changeAudioManagerToNormal();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return true;
    }

    public boolean killAudioWithFeedback() {
        // Delegates to killAudio and does not change the button icon.
        return killAudio();
    }

    private void exePausedFeedback() {
        btnPlay.setImageResource(R.drawable.ic_play_arrow_white_48dp);
    }

    private void exePlayFeedback() {
        btnPlay.setImageResource(R.drawable.ic_pause_white_48dp);
    }

    /**
     * startMedia runs before the path is stored, so onCompletion and onRestart later reload the
     * file from myMediaTargetPath.
     */
    public void playSong(final String strPathToSong){
        startMedia(strPathToSong);
        myMediaTargetPath = strPathToSong;
        myProxiSensorCancelled = false;

    }

    public void onRestart() {
        // Rebuilds the player only when no proximity session is active, so a raise-to-listen in
        // progress is not interrupted.
        if(myMediaTargetPath != null && !myProxiSensorIsReg)
            startMedia(myMediaTargetPath);
    }

    /*
    Always turns on proximity sensor and listener.
     */
    protected void regProximitySensor() {
        if(!myProxiSensorIsReg) {
            mySensorService.registerListener(mySensorListener, myProximitySensor, SensorManager.SENSOR_DELAY_UI);
            myProxiSensorIsReg = true;
        }
    }

    /*
    Always turns off proximity sensor and listener unless it isn't forced and the proximity wakelock is held.
     */
    protected void unregProximitySensor(boolean booForce) {
        // An unregistered sensor returns at once, so the wake lock is never released from here in
        // that case.
        if(!myProxiSensorIsReg)
            return;
        if(!booForce) {
            // When not forced and the screen is held off by proximity, the sensor stays registered
            // so that moving away can turn the screen back on.
            if (proximityTurnedOffScreen())
                return;
        }
        if(mProximityWakeLock != null)
            mProximityWakeLock.release();
        // The flag is cleared before the SensorManager check, so a later regProximitySensor
        // registers again.
        myProxiSensorIsReg = false;
        if(mySensorService == null) return;
        mySensorService.unregisterListener(mySensorListener);
    }

    private boolean proximityTurnedOffScreen()
    {
        return mProximityWakeLock != null && mProximityWakeLock.isHeld();
    }

    private SensorEventListener mySensorListener = new SensorEventListener() {
        // Remembers whether this listener started playback, so moving away pauses only audio that
        // proximity itself started.
        private boolean myStartedByProx;

        @Override
        public void onSensorChanged(SensorEvent event) {
            Sensor sensor = ((SensorManager)myContext.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_PROXIMITY);
            float maxRange = sensor.getMaximumRange();
            // The reading is normalised by the sensor's maximum range. With a 5 cm range, 0 cm
            // gives 0 (near) and 5 cm gives 1.0 (far), and values from 0.04 up to 0.5 change
            // nothing.
            float value = event.values[0] / maxRange;

            if(value < 0.04f && myStartedByProx == false) {
                MyUtils.SendReport(myContext, "voicemail_checked", "method", "raise-to_listen");
                // myStartedByProx becomes true only if playback actually started. The screen is
                // turned off on every near reading while the flag is false, even when playback did
                // not start.
                myStartedByProx = (myStartedByProx == false && playAudioWithFeedback());
                myTurnOffScreen.doHighest();
            }

            // A far reading always turns the screen back on, and it pauses the audio only when the
            // near reading started it.
            if(value >= 0.5f) {
                myTurnOnScreen.doHighest();
                if(myStartedByProx) {
                    pauseAudioWithFeedback();
                    myStartedByProx = false;
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };


    private void startMedia(final String path) {
        // Kept in a field so that onProgressChanged can rebuild the player from the same path
        // after an IllegalStateException.
        myRestartMediaPlayer = new Runnable() {
            @Override
            public void run() {
                try {
                    // The button stays disabled until doMediaPreperation re-enables it, so it
                    // remains disabled if any step here throws.
                    setButtonsEnabled(false);
                    // The old player is released and dropped first, so two players never share mp
                    // and hasAudio() stays false during preparation.
                    killPlayer();

                    mp = createMediaPlayer();
                    mp.setDataSource(path);
                    mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            doMediaPreperation(mediaPlayer, path);
                        }
                    });

                    mp.prepareAsync(); // prepare async to not block main thread

                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        myRestartMediaPlayer.run();
    }

    protected void setButtonsEnabled(boolean booIsenabled) {
        btnPlay.setEnabled(booIsenabled);
    }

    protected void doMediaPreperation(MediaPlayer mediaPlayer, String path) {
        // Returns early if close() or killPlayer() cleared mp before preparation completed, so a
        // late callback does not revive the teardown.
        if(mp == null) return;
        mp.setOnCompletionListener(this); // Important

        exePausedFeedback();

        // get mp duration
        int int_Playerduration = mediaPlayer.getDuration();
        // The seek bar is scaled in milliseconds, so bar progress and seekTo positions are the
        // same unit.
        songProgressBar.setMax(int_Playerduration);
        songProgressBar.setProgress(0);
        // Updating progress bar
        updateProgressBar();
        setButtonsEnabled(true);
        // Forced unregistration followed by a fresh registration on the earpiece route resets any
        // proximity state left over from the previous player.
        unregProximitySensor(true);
        if(!isSpeakerPhone() && !MyUtils.getBluetoothHeadsetConnected()) {
            regProximitySensor();
        }
        // The listeners run before myMpIsPrepared is set, so hasAudio() is still false while
        // PREPAPRED observers run.
        triggerListeners(mp, path, Event.PREPAPRED);
        myMpIsPrepared = true;
        // didPlayState is reset here, so didPlay() reports playback only since the most recent
        // preparation.
        didPlayState = false;
    }

    @NonNull
    protected MediaPlayer createMediaPlayer() {
        MediaPlayer mediaPlayer = new MediaPlayer();
        // The stream type is set before setDataSource and prepareAsync, which is when MediaPlayer
        // accepts it.
        mediaPlayer.setAudioStreamType(getVolumeStream());
        return mediaPlayer;
    }

    public boolean isPlaying() {
        // Counts a paused player as playing once it has moved past the start. For example, paused
        // at 12000 ms gives true, and prepared at 0 ms gives false.
        return hasAudio() && (mp.isPlaying() || mp.getCurrentPosition() > 0);
    }

    public boolean isActive() {
        // Also true while the proximity wake lock is held, that is, while the screen is off at the
        // ear.
        return isPlaying() || (mProximityWakeLock != null && mProximityWakeLock.isHeld());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Function to update seekbar
     * */
    public void updateProgressBar() {
        // Removing pending callbacks first keeps a single update loop, even when this is called
        // again for a new player.
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            // The loop ends without reposting once there is no prepared player, and it also
            // cancels itself on any exception.
            if(!hasAudio()) return;
            try {
                long currentDuration = mp.getCurrentPosition();

                songProgressBar.setProgress((int) currentDuration);

                triggerListeners(mp, Event.PLAYBACK_PROGRESS);
                mHandler.postDelayed(this, 100);

            } catch (Exception e) {
                mHandler.removeCallbacks(this);
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
        // Only user drags seek, because progress set by the update loop arrives with fromTouch
        // false and so cannot feed back into seekTo.
        if(!hasAudio()) return;
        // check user input movements
        if(fromTouch){
            // try to seekTo within mp if it's still in a playable state
            try {
                mp.seekTo(progress);
                seekBar.setProgress(mp.getCurrentPosition());
            } catch (IllegalStateException e) {
                // A player in the wrong state is rebuilt from the same path, so the seek position
                // is lost and the bar returns to zero after preparation.
                myRestartMediaPlayer.run();
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if(hasAudio()) {
            triggerListeners(mp, Event.FINISHED_PLAYBACK);
            // The completion listener is detached before teardown, so this player cannot report
            // completion a second time.
            mp.setOnCompletionListener(null);
        }
        close();
        // Reloads the same file after close(), leaving it prepared and paused at the start for
        // another play.
        startMedia(myMediaTargetPath);
    }

    public void close() {
        // The audio is killed before mp is cleared, because killAudio needs a prepared player
        // reference to stop and release it.
        killAudioWithFeedback();
        mp = null;
        mHandler.removeCallbacks(mUpdateTimeTask);
        songProgressBar.setProgress(0);
        // Released here directly, as well as in the forced unregistration below, which skips the
        // wake lock when the sensor was never registered.
        if(mProximityWakeLock != null && mProximityWakeLock.isHeld()) // Just in case.
            mProximityWakeLock.release();
        unregProximitySensor(true);
        changeAudioManagerToNormal();
    }

    public boolean didPlay() {
        return didPlayState;
    }

    public PlayStates getPlayState() {
        return myPlayState;
    }

    public void setPlayState(PlayStates playStates) {
        myPlayState = playStates;
    }

    /**
     * Supplies empty callbacks, so a subclass only has to declare which events it wants.
     */
    static abstract public class SimplePlayerUiEvent implements PlayerUiEvent {
        @Override
        abstract public Collection<Event> getEvents();

        @Override
        public void onEvent(MediaPlayer mediaPlayer, Event event) {
        }

        @Override
        public void onSetSource(String path) {
        }
    }

    public static interface PlayerUiEvent {

        /**
         * The returned collection filters delivery, and an empty collection receives nothing.
         */
        abstract Collection<Event> getEvents();

        public void onEvent(MediaPlayer mediaPlayer, Event event);

        /**
         * Called only through the path variant of triggerListeners, which is used for PREPAPRED.
         */
        public void onSetSource(String path);
    }
}
