/*
 * Drives a voicemail detail panel: it inflates a data-bound layout, builds a PlayerUI for
 * playback, fills the title, transcription and player areas from a VoiceMail through its info
 * callbacks, and draws a bar waveform that follows playback. Messages pass through one UriDelivery
 * instance: a headset-status receiver lives from onCreate to onDestroy, a close-request handler
 * lives from onStart to onStop, and a confirmed delete sends a delete request and then a close
 * request. onCreateView must run before setVoiceMail, setupWaveform or drawWaveform, because they
 * read the binding and the waveform view it creates. Playback progress moves the waveform's split
 * index, and the prepared event rebuilds the bar heights from the WAV file.
 */
package com.telvelix.vvm.FpVoicemailSystem.Interaction;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.telvelix.acl.util.AndroidUtil;
import com.telvelix.acl.util.ArgCallback;
import com.telvelix.vvm.FpVoicemailSystem.DataModels.VoiceMail;
import com.telvelix.vvm.FpVoicemailSystem.Effects.SimpleWaveform;
import com.telvelix.vvm.FpVoicemailSystem.Effects.WavFile;
import com.telvelix.vvm.FpVoicemailSystem.Effects.WavFileException;
import com.telvelix.vvm.FpVoicemailSystem.UriPackage;
import com.telvelix.vvm.R;
import com.telvelix.vvm.UriDeliverySystem.UriDelivery;
import com.telvelix.vvm.databinding.InteractionAreaBinding;
import com.telvelix.vvm.databinding.StaticPlayerBinding;
import com.telvelix.vvm.databinding.VoicemailTitleDetailsBinding;
import com.telvelix.vvm.utils.Log;
import com.telvelix.vvm.utils.MyUtils;
import com.telvelix.vvm.utils.RemoteReporting;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Locale;

/**
 * {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link VoicemailInteractionFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link VoicemailInteractionFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class VoicemailInteractionFragment extends Fragment {
    /**
     * Bundle keys shared by newInstance, which writes the two strings, and onCreate, which reads
     * them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bar count for the waveform. It sets how many chunks the WAV frames are split into, the gap
     * between bars and the scale of the progress index.
     */
    public static final int NUMBER_OF_BARS = 75;
    /**
     * Stroke widths in pixels for the two bar paints built in setupWaveform.
     */
    public static final float UNPLAYED_BAR_WIDTH = 8;
    public static final float PLAYED_BAR_WIDTH = 8;
    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    private InteractionAreaBinding myUiBinding;

    private PlayStates playState;
    private PlayerUI myPlayerUi;
    /**
     * Filled from string resources in onAttach and combined with the confidence word when the
     * transcription title is built. They stay empty until the fragment is attached.
     */
    private String myTranscriptionTitle = "";
    private String myConfidenceWord = "";
    private Visualizer myVisualizer = null;
    private SimpleWaveform myWaveformView = null;
    private Runnable myWaveformPost = new Runnable() {
        @Override
        public void run() {
            setupWaveform();
        }
    };

    /**
     * Decoded once in onCreate and reused by the noContact and hasThumbnail callbacks whenever a
     * contact has no picture.
     */
    private Bitmap myContactDefault = null;

    int counter = 0;

    public VoicemailInteractionFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment VoicemailInteractionFragment.
     */
    public static VoicemailInteractionFragment newInstance(String param1, String param2) {
        // The parameters go into the arguments bundle rather than fields, so onCreate can read
        // them again when the fragment is re-created.
        VoicemailInteractionFragment fragment = new VoicemailInteractionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the public constructor instead of
        // newInstance, and then both params stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        myContactDefault = BitmapFactory.decodeResource(getResources(),
                R.drawable.contact_default);

        // Reacts to Bluetooth audio status messages for the whole life of the fragment. It reads
        // the player and the binding, which exist only after onCreateView.
        myUriDelivery.receive(UriPackage.BluetoothAudioStatus, new UriDelivery.Receive() {
            @Override
            public void receive(Uri uri) {
                // When speakerphone is on, the speaker icon is left alone. Otherwise a connected
                // headset gets the Bluetooth icon, and the proximity sensor is released so the
                // screen is not blanked; with no headset the icon shows mute.
                if (!getPlayerUi().isSpeakerPhone()) {
                    if (MyUtils.getBluetoothHeadsetConnected()) {
                        getPlayerUi().unregProximitySensor(true);
                        getBinding().playController.speakerImageButton.setImageResource(R.drawable.ic_bluetooth_connected_white_48dp);

                    }
                    else {
                        getBinding().playController.speakerImageButton.setImageResource(R.drawable.ic_volume_mute_white_48dp);
                    }
                }
            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned root view to the
        // container itself.
        myUiBinding = InteractionAreaBinding.inflate(inflater, container, false);
        StaticPlayerBinding staticPlayerBinding = myUiBinding.playController;
        // A new PlayerUI is made each time the view is created. setupPlayerUi must run after the
        // inflate, because it reads the play button and seek bar from myUiBinding.
        myPlayerUi = new PlayerUI();
        setupPlayerUi(myPlayerUi);

        // toggleSpeakerPhone returns the new state. True shows the volume-up icon. False shows the
        // Bluetooth icon and drops the proximity sensor when a headset is connected, or the mute
        // icon otherwise. Both branches reset the alpha to fully opaque.
        getBinding().playController.speakerImageButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ImageButton btnSpeaker = (ImageButton) view;
                        if (myPlayerUi.toggleSpeakerPhone()) {
                            RemoteReporting.singleton().report(getContext(), "");
                            btnSpeaker.setImageResource(R.drawable.ic_volume_up_white_48dp);
                            btnSpeaker.setAlpha(1.f);
                        } else {
                            RemoteReporting.singleton().report(getContext(), "");

                            if (MyUtils.getBluetoothHeadsetConnected() == true) {
                                btnSpeaker.setImageResource(R.drawable.ic_bluetooth_connected_white_48dp);
                                getPlayerUi().unregProximitySensor(true);
                            } else {
                                btnSpeaker.setImageResource(R.drawable.ic_volume_mute_white_48dp);
                            }
                            btnSpeaker.setAlpha(1.f);
                        }
                    }
                }
        );

        // The view reference is kept so setupWaveform, drawWaveform and the playback listeners can
        // reach it; init is called before any of them configure it.
        myWaveformView = getBinding().playController.Waveform;
        myWaveformView.init();

        return myUiBinding.getRoot();
    }


    /**
     * Built at construction time, so it already exists when onCreate registers the headset
     * receiver.
     */
    private UriDelivery myUriDelivery = new UriDelivery(this);

    @Override
    public void onStart() {
        // Registered in onStart and dropped in onStop, so close requests are handled only while
        // the fragment is started.
        myUriDelivery.result(UriPackage.InteractionAreaCloseRequest, new UriDelivery.Result() {
            @Override
            public void result(Uri uri, Collection<Uri> results, UriDelivery.Response.Status status) {
                // A close request from anywhere, including the one sent after a successful delete,
                // empties the panel through close().
                close();
            }
        });
        super.onStart();
    }

    @Override
    public void onStop() {
        // Only the RESULT handler for close requests is dropped here. The headset receiver stays
        // registered until onDestroy.
        myUriDelivery.discard(UriPackage.InteractionAreaCloseRequest, UriDelivery.Intent.RESULT);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The headset receiver registered in onCreate is kept until here.
        myUriDelivery.discardAll();
        // discardAll removes every remaining registration, so no delivery can reach this fragment
        // after it is destroyed.
        super.onDestroy();
    }

    public InteractionAreaBinding getBinding() {
        return myUiBinding;
    }

    /**
     * View ids passed as the group argument to AndroidUtil.setViewAndChildrenFilter in
     * needsDownloadFeedback. A new array is built on each call.
     */
    private int[] getDownloadFeedbackGroup() {
        return new int[]{
                R.id.audioMessageText,
                R.id.playImageButton,
                R.id.buttonsLinear,
        };
    }

    /**
     * sets state of play button,and message text, when a voicemail is or is not downloaded
     *
     * @param status - true if voicemail is not downloaded, false if voicemail can be played
     */
    private void needsDownloadFeedback(final boolean status) {
        // The callback hides each view it receives when status is true and shows it when false. It
        // skips the layout's root and the controller's own root, so the container itself never
        // changes visibility.
        AndroidUtil.setViewAndChildrenFilter(
                myUiBinding.playController.getRoot(),
                false,
                getDownloadFeedbackGroup(),
                null,
                null,
                new ArgCallback<Void, View>() {
                    @Override
                    public Void call(View subject) {
                        if (
                                subject.getId() == R.id.root ||
                                        subject.getId() == getBinding().playController.getRoot().getId()
                                ) {
                            return null;
                        }
                        subject.setVisibility(status ? View.INVISIBLE : View.VISIBLE);
                        return null;
                    }
                }
        );
        // After the visibility pass, the play button and message text are set directly. Needing a
        // download shows the cloud icon and the failure text; a playable message shows the play
        // icon and hides the text. In both cases the PlayerUI play state is updated to match.
        if (status) {
            myUiBinding.playController.playImageButton.setImageResource(R.drawable.ic_cloud_download_white_36dp);
            myUiBinding.playController.audioMessageText.setText(R.string.download_failure);
            myUiBinding.playController.audioMessageText.setVisibility(View.VISIBLE);
            getPlayerUi().setPlayState(PlayStates.NEEDS_DOWNLOAD);
        } else {
            myUiBinding.playController.playImageButton.setImageResource(R.drawable.ic_play);
            myUiBinding.playController.audioMessageText.setVisibility(View.INVISIBLE);
            getPlayerUi().setPlayState(PlayStates.CAN_PLAY);
        }
    }

    /**
     * The voicemail on screen. close() and a confirmed delete set it to null, and that stops
     * onResume from reloading it.
     */
    private VoiceMail myCurrentVm = null;

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Rebinds every click listener so it captures vm, then lets vm push its details into the views
     * through exeInfoAssistant. onResume calls it again, which replaces the earlier listeners
     * instead of adding more.
     */
    public void setVoiceMail(final VoiceMail vm) {
        myCurrentVm = vm;
        final VoicemailTitleDetailsBinding titleArea = myUiBinding.titleArea;
        final InteractionAreaBinding interactionArea = myUiBinding;
        getBinding().titleArea.toDialerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Unregister the proximity sensor from PlayerUI before dialing out.
                getPlayerUi().unregProximitySensor(true);

                // The dialer launch is posted to the view's queue, so it runs after this click
                // handler returns and after the sensor has been released.
                getBinding().titleArea.toDialerImage.post(new Runnable() {
                    @Override
                    public void run() {
                        toDialer(vm.getNumber());
                    }
                });
            }
        });

        getBinding().titleArea.toMessageImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toTextMessagingApp(view, vm.getNumber());
            }
        });

        // A long press copies the transcription text to the clipboard, shows a short toast and
        // sends two reports.
        getBinding().transcriptionArea.transcriptionEdit.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        MyUtils.copyTextToClipboard(
                                view.getContext(),
                                "fpvvm",
                                ((TextView)view).getText().toString()
                        );
                        Toast.makeText(
                                getContext(),
                                android.R.string.copy,
                                Toast.LENGTH_SHORT
                        ).show();
                        MyUtils.SendReport(
                                getContext(),
                                "transcription_copied"
                        );
                        RemoteReporting.singleton().report(getContext(), "");

                        // Returning false leaves the long click unconsumed, so the text view's own
                        // long-press handling can still run.
                        return false;
                    }
                }
        );

        // Which of these callbacks fire, and in what order, is decided inside VoiceMail. Each
        // callback writes only to its own part of the title, transcription or player area.
        vm.exeInfoAssistant(
                getContext(),
                new VoiceMail.InfoAssistant<Void>() {
                    @Override
                    public void fullDate(String date, String time, String dayOfWeek) {
                        titleArea.timeText.setText(time);
                        // The day name comes first, separated from the date by one space.
                        titleArea.dateText.setText(dayOfWeek + " " +date);
                    }

                    @Override
                    public void noContact(final String number) {
                        // For an unknown number, the default picture and the action icon are
                        // shown. Tapping the picture opens the contacts insert screen with the
                        // number filled in, but only if some activity can handle that intent.
                        titleArea.contactImage.setImageBitmap(myContactDefault);
                        titleArea.actionIcon.setVisibility(View.VISIBLE);
                        titleArea.contactImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                MyUtils.SendReport(getContext(), "voicemail_contact_added");

                                Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
                                intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                                intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
                                if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                                    startActivity(intent);
                                }
                            }
                        });
                    }

                    @Override
                    public void messageType(final String messageType) {
                        // The message type "not_found" switches the panel to download feedback.
                        // Any other type loads the file into the player before the feedback is
                        // cleared. needsDownloadFeedback sets the same play state again on
                        // PlayerUI.
                        if (messageType.equals("not_found")) {
                            setPlayState(PlayStates.NEEDS_DOWNLOAD);
                            needsDownloadFeedback(true);
                        } else {
                            setPlayState(PlayStates.CAN_PLAY);
                            myPlayerUi.playSong(vm.getFilename());
                            needsDownloadFeedback(false);
                        }
                    }

                    @Override
                    public void shortDate(String dateTime) {

                    }

                    @Override
                    public void confidenceScore(boolean show, float score, int percentage) {
                        if (show) {

                            // With title T, word C and percentage 87, the title reads "T - C:
                            // 87%". When show is false, only T is shown.
                            interactionArea
                                    .transcriptionArea
                                    .transcriptionTitleText.setText(
                                    myTranscriptionTitle + " - " +
                                            myConfidenceWord + ": " + percentage + "%"
                            );
                        } else {
                            interactionArea
                                    .transcriptionArea
                                    .transcriptionTitleText
                                    .setText(myTranscriptionTitle);
                        }
                    }

                    @Override
                    public void workData(Void result) {

                    }

                    @Override
                    public void hasName(final String name) {
                        // hasName and hasNumber both write contactText, so the text shown is
                        // whichever of the two ran last.
                        titleArea.contactText.setText(name);
                    }

                    @Override
                    public void hasTranscription(String transcription) {
                        interactionArea.
                                transcriptionArea.
                                transcriptionEdit.
                                setText(transcription);
                    }

                    @Override
                    public void hasNumber(final String phoneNumber, String formattedNumber) {
                        titleArea.contactText.setText(formattedNumber);
                    }

                    @Override
                    public void hasThumbnail(final Uri thumbnail) {
                        ImageView thumbnailView = titleArea.contactImage;
                        // A null thumbnail falls back to the default bitmap on the round mask
                        // background. A real picture gets a transparent background, so the mask
                        // does not show behind it.
                        if (thumbnail != null) {
                            thumbnailView.setImageURI(thumbnail);
                            thumbnailView.setBackgroundColor(Color.TRANSPARENT);
                        } else {
                            thumbnailView.setImageBitmap(myContactDefault);
                            thumbnailView.setBackgroundResource(R.drawable.round_mask);
                        }
                    }

                    @Override
                    public void contactUri(final Uri contactUri) {

                        // For a known contact, the add-contact icon is hidden and tapping the
                        // picture opens the contact's own entry.
                        titleArea.actionIcon.setVisibility(View.INVISIBLE);
                        titleArea.contactImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                MyUtils.SendReport(getContext(), "voicemail_contact_viewed");
                                Intent intent = new Intent(Intent.ACTION_VIEW, contactUri);
                                getContext().startActivity(intent);
                            }
                        });
                    }

                    @Override
                    public void duration(int durationMillis, String min_secs) {
                        // Only the preformatted minutes and seconds string is shown;
                        // durationMillis is not used here.
                        interactionArea.
                                playController.
                                maxTimeText
                                .setText(min_secs);
                    }
                }
        );

        // The delete report goes out before the user confirms, flagged with whether the message
        // type is "opened". A confirmation dialog follows.
        interactionArea.playController.deleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Send delete report
                MyUtils.SendReport(getContext(),
                        "voicemail_delete_request",
                        "method",
                        "button",
                        "check",
                        vm.getMsgType().equals("opened")
                );

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                        .setTitle(R.string.are_you_sure)
                        .setMessage(R.string.permanently_delete_voicemail);

                AlertDialog d = builder.create();
                // On OK, playback is cancelled and myCurrentVm is cleared, and then a delete
                // request carrying msgId is sent. vm stays captured by this listener, so the
                // success report can still read it. Only an OK status leads to the success report
                // and the close request that the onStart handler turns into close().
                d.setButton(
                        AlertDialog.BUTTON_POSITIVE,
                        getResources().getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == AlertDialog.BUTTON_POSITIVE) {
                                    myPlayerUi.cancelPlayback();
                                    myCurrentVm = null;

                                    myUriDelivery.request(
                                            UriPackage.DeleteVoicemail,
                                            new UriDelivery.Result() {
                                                @Override
                                                public void result(
                                                        Uri uri,
                                                        Collection<Uri> results,
                                                        UriDelivery.Response.Status status
                                                ) {
                                                    if (status == UriDelivery.Response.Status.OK) {

                                                        MyUtils.SendReport(
                                                                getContext(),
                                                                "voicemail_delete_success",
                                                                "method",
                                                                "button",
                                                                "check",
                                                                vm.getMsgType().equals("opened")
                                                        );

                                                        myUriDelivery
                                                                .request(
                                                                        UriPackage.InteractionAreaCloseRequest,
                                                                        null
                                                                )
                                                                .send();
                                                    }
                                                }
                                            }
                                    ).add(
                                            "msgId",
                                            vm.getMsgId()
                                    ).send();
                                }
                            }
                        }
                );
                // A null listener makes Cancel simply dismiss the dialog. The cast picks the
                // OnClickListener overload of setButton over the Message overload.
                d.setButton(
                        AlertDialog.BUTTON_NEGATIVE,
                        getResources().getString(android.R.string.cancel),
                        (DialogInterface.OnClickListener) null
                );

                // Any exception thrown while showing the dialog is printed and goes no further.
                try {
                    d.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * ACTION_CALL places the call directly rather than only opening the dialer, and Android allows
     * it only with the call permission.
     */
    public void toDialer(final String number) {
        MyUtils.SendReport(getContext(), "voicemail_callout");

        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + number));

        startActivity(intent);
    }

    public void toTextMessagingApp(View view, final String number) {
        MyUtils.SendReport(getContext(), "voicemail_text");

        Intent broadcastIntent = null;
        // Two companion packages are probed by asking for their launch intents. The first package
        // is preferred over the second, and the custom action of the chosen package receives the
        // number as the "phoneNumber" extra.
        boolean freeTextAppExists = (view.getContext().getPackageManager()
                .getLaunchIntentForPackage("com.telvelix.ott") != null);
        boolean messagingAppExists = (view.getContext().getPackageManager()
                .getLaunchIntentForPackage("com.telvelix.phone") != null);

        if (freeTextAppExists) {
            Log.d("Notifying FreeVoiceAndText app to send SMS");
            broadcastIntent = new Intent("com.telvelix.ott.action.ACTION_VOICEMAIL_SEND_SMS");
        } else if (messagingAppExists) {
            Log.d("Notifying Messaging app to send SMS");
            broadcastIntent = new Intent("com.telvelix.phone.action.ACTION_VOICEMAIL_SEND_SMS");
        }

        // The chosen intent is started as an activity in a new task, and a failure is only
        // printed. If neither package is installed, an sms: URI is opened with ACTION_VIEW through
        // the fragment instead.
        if (broadcastIntent != null) {
            broadcastIntent.putExtra("phoneNumber", number);
            broadcastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                view.getContext().startActivity(broadcastIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Open up the default messenger app
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("sms:" + number));
            startActivity(intent);
        }
    }

    /**
     * Forwards the URI only while a listener is set; onDetach clears mListener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }


    /**
     * Sets up player to handle playback and integrates it with the waveform view
     * @param playerUi player UI -- the player UI should not be instantiated by the
     * activity but rather by the fragment
     */
    public void setupPlayerUi(PlayerUI playerUi) {
        // Hands the play button and seek bar to PlayerUI, then registers two listeners. One
        // follows playback progress and the other rebuilds the waveform when a source is prepared.
        StaticPlayerBinding staticPlayerBinding = myUiBinding.playController;

        // Set up PlayerUI
        playerUi.setupPlayer(
                getContext(),
                staticPlayerBinding.playImageButton,
                staticPlayerBinding.messageSeekBar
        );

        // last_pos remembers the last bar index, so the waveform is redrawn only when that index
        // changes rather than on every progress tick.
        playerUi.addListener(new PlayerUI.SimplePlayerUiEvent() {
            int last_pos = 0;
            Runnable update_view = new Runnable() {
                @Override
                public void run() {
                    drawWaveform();
                }
            };

            // The pattern formats a millisecond position as minutes and two-digit seconds; 65,000
            // ms prints as "1:05".
            private SimpleDateFormat formatter = new SimpleDateFormat("m:ss", Locale.getDefault());

            @Override
            public Collection<PlayerUI.Event> getEvents() {
                return Arrays.asList(
                        PlayerUI.Event.PLAYBACK_PROGRESS,
                        PlayerUI.Event.PLAYBACK_BEGUN,
                        PlayerUI.Event.FINISHED_PLAYBACK
                );
            }

            @Override
            public void onEvent(MediaPlayer player, PlayerUI.Event event) {

                // update trackbar
                if (event == PlayerUI.Event.PLAYBACK_PROGRESS) {
                    // Update current time
                    String currentTime = formatter.format(player.getCurrentPosition());
                    getBinding().playController.currentTimeText.setText(currentTime);

                    // The index is the played fraction times the bar count plus 2. At 30,000 of
                    // 60,000 ms that is 0.5 × 75 = 37.5, which truncates to 37, plus 2 gives 39.
                    // The redraw is posted to the waveform view instead of being drawn inside the
                    // callback.
                    int part_num = ((int) ((float) player.getCurrentPosition() / player.getDuration() * NUMBER_OF_BARS)) + 2;

                    if (part_num != last_pos) {
                        myWaveformView.firstPartNum = part_num;
                        last_pos = part_num;
                        myWaveformView.post(update_view);
                    }
                }
            }
        });

        // Fires on the prepared event with the source path. The path is read as a WAV file to
        // build one height per chunk.
        playerUi.addListener(new PlayerUI.SimplePlayerUiEvent() {
            @Override
            public Collection<PlayerUI.Event> getEvents() {
                return Collections.singleton(PlayerUI.Event.PREPAPRED);
            }
            @Override
            public void onSetSource(String source) {
                try {
                    // setupWaveform runs first, so the paints are rebuilt and the split index is
                    // back at 0 before the new data arrives.
                    setupWaveform();

                    WavFile wavFile = WavFile.openWavFile(new File(source));

                    // Read the file in chunks, one chunk per bar, keeping each chunk's peak
                    int frames_per_waveform = (int) (wavFile.getNumFrames() / NUMBER_OF_BARS);
                    int channels = wavFile.getNumChannels();
                    double[] buffer = new double[frames_per_waveform * channels];
                    int frames_read;
                    int datum = 0;
                    LinkedList<Integer> list = new LinkedList<Integer>();
                    do{
                        double min = Double.MAX_VALUE;
                        double max = Double.MIN_VALUE;
                        frames_read = wavFile.readFrames(buffer, frames_per_waveform);

                        // Scans the interleaved samples of the chunk just read, stepping three
                        // samples at a time, and keeps the highest and lowest values seen.
                        for (int s=0; s<frames_read * channels; s += 3) {
                            if (buffer[s] > max) {
                                max = buffer[s];
                            }
                            if (buffer[s] < min) {
                                min = buffer[s];
                            }
                        }

                        // The chunk's peak is scaled by 256 and truncated. A peak of 0.5 gives
                        // 128, and a peak of 0.01 gives 2, which Math.max raises to 4 so every bar
                        // stays visible.
                        datum = (int) (max * 256);
                        datum = Math.max(datum, 4);
                        list.add(datum);
                    } while (frames_read != 0);
                    wavFile.close();
                    // The finished list replaces the view's data and is drawn at once. Read or
                    // format errors are only printed and leave the previous data in place.
                    myWaveformView.setDataList(list);
                    drawWaveform();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                catch (WavFileException e) {
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * Refreshes the waveform view and then wraps its drawing cache in a new drawable for the
     * reflection image. It depends on setupWaveform having turned the drawing cache on.
     */
    public void drawWaveform() {
        ImageView ref = getBinding().playController.reflection;
        myWaveformView.refresh();
        BitmapDrawable dImage = new BitmapDrawable(getResources(), myWaveformView.getDrawingCache());
        ref.setImageDrawable(dImage);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Only true re-runs setupWaveform. False changes nothing.
     */
    public void setVisiableState(boolean state) {
        if (state) {
            setupWaveform();
        }
    }

    public void setupWaveform() {
        // The gap spreads the bars across the measured width: 740 px divided by 74 gives 10.
        // Before layout the width is 0, so barGap keeps its old value and a non-fatal exception is
        // logged instead.
        if (myWaveformView.getWidth() > 0) {
            myWaveformView.barGap = (int) (myWaveformView.getWidth() / (NUMBER_OF_BARS - 1.0f));
        } else {
            Crashlytics.logException(new Exception("Waveform width is 0"));
        }

        Paint xAxisPencil = new Paint();
        Paint barPencilFirst = new Paint();
        Paint barPencilSecond = new Paint();
        Paint peakPencilFirst = new Paint();
        Paint peakPencilSecond = new Paint();

        myWaveformView.modeDirection = 1;          // 波形的方向是bottom，還是middle
        myWaveformView.modeAmp = 2;                // 幅度是top，還是bottom，or middle
        myWaveformView.modeHeight = 2;             // 波形只取前半段，還是全段
        myWaveformView.modeZero = 3;               // 0點在哪
        myWaveformView.showBar = true;             // 是否顯示有色的bar
        myWaveformView.modePeak = 2;               // 波峰是top，還是bottom，or middle
        myWaveformView.showPeak = false;           // 是否顯示波峰
        myWaveformView.showXAxis = true;           // 是否顯示X軸

        // The axis is 1 px of translucent white. Both bar paints are white, and the second is set
        // to alpha 153, which is 60% of 255. The peak paints are 5 px wide.
        xAxisPencil.setStrokeWidth(1);
        xAxisPencil.setColor(0x88FFFFFF);
        myWaveformView.xAxisPencil = xAxisPencil;
        barPencilFirst.setStrokeWidth(UNPLAYED_BAR_WIDTH);
        barPencilFirst.setColor(Color.WHITE);
        myWaveformView.barPencilFirst = barPencilFirst;

        barPencilSecond.setStrokeWidth(PLAYED_BAR_WIDTH);
        barPencilSecond.setColor(Color.WHITE);
        barPencilSecond.setAlpha(153);
        myWaveformView.barPencilSecond = barPencilSecond;

        peakPencilFirst.setStrokeWidth(5);
        peakPencilFirst.setColor(0xAAFFFFFF);
        myWaveformView.peakPencilFirst = peakPencilFirst;

        peakPencilSecond.setStrokeWidth(5);
        peakPencilSecond.setColor(0xFFFFFFFF);
        myWaveformView.peakPencilSecond = peakPencilSecond;

        // Resetting the split index to 0 leaves no bars on the second paint until progress events
        // move it.
        myWaveformView.firstPartNum = 0;

        // Each clear paints the canvas fully transparent, so only the bars and the axis end up in
        // the drawing cache.
        myWaveformView.clearScreenListener = new SimpleWaveform.ClearScreenListener() {
            @Override
            public void clearScreen(Canvas canvas) {
                canvas.drawColor(Color.TRANSPARENT);
            }
        };

        // The drawing cache is kept with a transparent background, so drawWaveform can copy it
        // into the reflection image.
        myWaveformView.setDrawingCacheEnabled(true);
        myWaveformView.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
        myWaveformView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
    }

    /**
     * Loads the given path into the same player that messageType uses for a voicemail's file.
     */
    public void setAudioFile(String filePath) {
        myPlayerUi.playSong(filePath);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The strings are loaded here, before any view exists, so they are ready when the
        // confidenceScore callback builds the title.
        myTranscriptionTitle = getString(R.string.transcription_title);
        myConfidenceWord = getString(R.string.Confidence);
    }

    @Override
    public void onResume() {
        super.onResume();
        // When returning with a voicemail still set and the player not active, the voicemail is
        // looked up again and rebound, so contact or transcription changes show up. While the
        // player is active, nothing is reloaded.
        if (myCurrentVm != null) {
            if (!getPlayerUi().isActive()) {
                myCurrentVm.lookUp(getContext());
                setVoiceMail(myCurrentVm);
            }
        }
    }

    public PlayerUI getPlayerUi() {
        return myPlayerUi;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Clears the current voicemail, closes the player and sets the three areas' roots to not
     * clickable. open() restores only the clickable flags; it loads no voicemail.
     */
    public void close() {
        myCurrentVm = null;
        getPlayerUi().close();
        getBinding().titleArea.getRoot().setClickable(false);
        getBinding().playController.getRoot().setClickable(false);
        getBinding().transcriptionArea.getRoot().setClickable(false);
    }

    public void open() {
        getBinding().titleArea.getRoot().setClickable(true);
        getBinding().playController.getRoot().setClickable(true);
        getBinding().transcriptionArea.getRoot().setClickable(true);
    }

    /**
     * Play state is kept by PlayerUI rather than this fragment, so these accessors need
     * onCreateView to have created the player.
     */
    public void setPlayState(PlayStates playState) {
        getPlayerUi().setPlayState(playState);
    }

    public PlayStates getPlayState() {
        return getPlayerUi().getPlayState();
    }
}
