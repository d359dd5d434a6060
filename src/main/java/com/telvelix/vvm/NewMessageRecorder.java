/*
 * Records a voice greeting into one WAV file, plays it back and uploads it. Pressing the toggle
 * checks free space through getFilename, then starts ExtAudioRecorder and a Timer whose
 * ProgressTimerTask updates the progress bar every 100 ms and, once 20000 ms have passed, posts
 * stopRecording to the UI thread. Playback opens the same file path in a MediaPlayer, and its
 * completion callback resets the play button. Upload reads the whole file, Base64-encodes it into
 * a parameter list and hands it to RestWebService with a pending result, so the outcome arrives in
 * onActivityResult. enableAllButtons sets which controls are usable in each of three states.
 */
package com.telvelix.vvm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telvelix.vvm.network.RestWebService;
import com.telvelix.vvm.utils.FileUtil;
import com.telvelix.vvm.utils.MyUtils;
import com.telvelix.vvm.utils.RemoteReporting;
import com.telvelix.vvm.utils.SerializableNameValuePair;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class NewMessageRecorder extends Activity implements View.OnClickListener, MediaPlayer.OnCompletionListener{

	private MediaRecorder mRecorder = null;
	private MediaPlayer mPlayer = null;
	/**
	 * Joined with the extension below into one fixed file name, so each new recording, playback
	 * and upload use the same file.
	 */
	private static final String AUDIO_RECORDER_FILE = "newGreeting";
	private static final String AUDIO_RECORDER_FILE_EXT_WAV = ".wav";
	private static final String LOG_TAG = "NewMessageRecorder";

	private ToggleButton startStop_btn;
	private Button play_btn;
	private TextView upload_btn;
	private TextView cancel_btn;

	private ImageView bulb;

	private TextView progressText;

	private TextView maxTimeText;

	/**
	 * Wall-clock start of the current recording in milliseconds, set in startRecording and read by
	 * ProgressTimerTask to work out the elapsed time.
	 */
	private long currentTime;

	/**
	 * Recording limit in milliseconds (20 s); ProgressTimerTask divides by it for the percentage
	 * and stops the recording once elapsed time reaches it.
	 */
	private static final long MAX_RECORDING_TIME = 20000;
	/**
	 * True while no recording runs, so the next toggle press starts one; startRecording and
	 * stopRecording each flip it.
	 */
	boolean mStartRecording = true;
	/**
	 * True when the next play-button press should start playback; onClick flips it and
	 * onCompletion sets it back to true.
	 */
	boolean mStartPlaying = true;

	/**
	 * Static, so it is shared by all instances of this activity; stopRecording cancels it and sets
	 * it to null.
	 */
	private static Timer timer;

	/**
	 * A new instance is fetched for each recording, and stopRecording stops and releases it.
	 */
	private ExtAudioRecorder extAudioRecorder;

	private ProgressBar progressBar;
	private LinearLayout recordingLayout;

	//buttons states - used to enable the right buttons when in each state.
	private static final int RECORD_BUTTON = 0;
	private static final int PLAY_BUTTON = 1;
	private static final int NO_RECORDING = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Start-up timing hooks from the Firebase performance library are called here and in
		// onStart and onResume with this class's name.
		AppStartTrace.setLauncherActivityOnCreateTime("com.telvelix.vvm.NewMessageRecorder");
		RemoteReporting.singleton().report(this, "");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.recorder_layout);

		startStop_btn = (ToggleButton) findViewById(R.id.start_btn);
		play_btn = (Button) findViewById(R.id.play_btn);
		upload_btn = (TextView) findViewById(R.id.upload_btn);
		cancel_btn = (TextView) findViewById(R.id.cancel_btn);

		startStop_btn.setOnClickListener(this);
		play_btn.setOnClickListener(this);
		upload_btn.setOnClickListener(this);
		cancel_btn.setOnClickListener(this);

		bulb = (ImageView) findViewById(R.id.bulbImage);

		recordingLayout = (LinearLayout) findViewById(R.id.recordingLayout);

		progressBar = (ProgressBar) findViewById(R.id.progressBar1);

		progressText = (TextView) findViewById(R.id.timerText);

		maxTimeText = (TextView)findViewById(R.id.maxTimeText);
		maxTimeText.setText("20:00");

		// Starts in the no-recording state: record and cancel are usable, play is disabled and
		// upload is removed from the layout.
		enableAllButtons(true, NO_RECORDING);
	}

	/**
	 * Replaces any earlier player with a fresh MediaPlayer on the recording file and starts it.
	 * The completion listener lets onCompletion reset the play button when the clip ends. An
	 * IOException is only logged, leaving the player unstarted.
	 */
	private void startPlaying() {
		try {
			if (mPlayer != null)
				mPlayer.release();
			mPlayer = new MediaPlayer();
		}catch(Exception e){
			com.telvelix.vvm.utils.Log.e("Caught Exception while playing.", e);

		}
		try {
			// getFilename(false) skips the free-space check, since playback needs no new space.
			mPlayer.setDataSource(getFilename(false));
			mPlayer.prepare();
			mPlayer.start();
			mPlayer.setOnCompletionListener(this);
		} catch (IOException e) {
			com.telvelix.vvm.utils.Log.e(LOG_TAG, "Exception caught while setting pu player", e);
		}
	}

	/**
	 * Clears the field as well as releasing it, because onPause checks the player for null.
	 */
	private void stopPlaying() {
		mPlayer.release();
		mPlayer = null;
	}

	/**
	 * Flips mStartRecording to false first, so a later toggle press or timer tick counts as a
	 * stop. It then prepares and starts the recorder on the fixed file and starts the progress
	 * timer. The onClick caller has already run the free-space check through getFilename(true).
	 */
	private void startRecording() {
			com.telvelix.vvm.utils.Log.i("Starting to record, getting instance of ExtAudioRecorder");
			mStartRecording = !mStartRecording;

			extAudioRecorder = ExtAudioRecorder.getInstance(false);
			com.telvelix.vvm.utils.Log.i("Setting output file, to " +getFilename(false));
			extAudioRecorder.setOutputFile(getFilename(false));
			com.telvelix.vvm.utils.Log.i("Prepare()");
			extAudioRecorder.prepare();
			com.telvelix.vvm.utils.Log.i("Start()");
			extAudioRecorder.start();


			timer = new Timer();
			currentTime = new Date().getTime();
			// The task runs at once and then every 100 ms, measuring from the start time taken
			// just above.
			timer.schedule(new ProgressTimerTask(), 0, 100);
			com.telvelix.vvm.utils.Log.i("Done with startRecording()");
	}

	@SuppressLint("NewApi")
	private String getFilename(boolean checkSpace)
	{
		String filepath = "";
		String filename = AUDIO_RECORDER_FILE+AUDIO_RECORDER_FILE_EXT_WAV;
		File fileDir = FileUtil.getWriteableDir(this);
		try {
			if(checkSpace && FileUtil.hasNoFreeSpace(fileDir)) {
				MyUtils.showOKDialog(this,getString(R.string.memory_full_error_dialog_title),
						getString(R.string.memory_full_error_dialog_text));

				return null;
			}else if (checkSpace && !FileUtil.hasEnoughFreeSpace(fileDir)) {
				MyUtils.showOKDialog(this,getString(R.string.memory_almost_full_dialog_title),
						getString(R.string.memory_almost_full_dialog_text));

				return null;
			}
			fileDir.mkdir();
			// The second argument false grants read access to all users, not only the owner.
			fileDir.setReadable(true, false);
			if (fileDir.canWrite()) {
				File file = new File(fileDir, filename);
				// An existing file is not recreated, only reused.
				if(!file.exists()){
					file.createNewFile();
					file.setWritable(true);
				}
				if (file.canWrite()) {

					filepath = file.getAbsolutePath();
					return filepath;
				} else {
					return null;
				}
			} else {
				MyUtils.showOKDialog(this,getString(R.string.write_perm_error_dialog_title),
						getString(R.string.write_perm_error_dialog_text));

				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();

			MyUtils.showOKDialog(this,getString(R.string.general_error_dialog_title),
					getString(R.string.general_error_dialog_text));

			return null;
		}
	}

	/**
	 * Flips the flag back, cancels the timer, then stops and releases the recorder. It then
	 * returns the screen to the recorded state: toggle off, bulb hidden, progress layout gone, and
	 * play, upload and cancel usable again.
	 */
	private void stopRecording() {
		// Only a running recording stops: timer ticks can post more than one stop, and the user
		// or the closing screen may stop it first.
		if (mStartRecording)
			return;
		com.telvelix.vvm.utils.Log.i("Stop recording called...");
			mStartRecording = !mStartRecording;
		
			com.telvelix.vvm.utils.Log.i("Checking if timer is null...");
			if(timer!=null){
				com.telvelix.vvm.utils.Log.i("Timer was not null, calling cancel and setting to null");
				// Cancelling ends further ticks; a stop already posted to the UI thread is caught
				// by the guard above.
				timer.cancel();
				timer = null;
			}
			com.telvelix.vvm.utils.Log.i("Calling stop on extAudioRecorder.");
			extAudioRecorder.stop();
			com.telvelix.vvm.utils.Log.i("Calling release on extAudioRecorder.");
			extAudioRecorder.release();
			
			startStop_btn.setChecked(false);
			com.telvelix.vvm.utils.Log.i("Turning bulb off.");
			bulb.setVisibility(ImageView.INVISIBLE);	
			com.telvelix.vvm.utils.Log.i("Hiding recording layout.");
			recordingLayout.setVisibility(LinearLayout.GONE);
			com.telvelix.vvm.utils.Log.i("Enabling buttons.");
			enableAllButtons(true,RECORD_BUTTON);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}

		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
			// Playback ends with the player, so the play button goes back to play as at its end.
			onCompletion(null);
		}
	}

	@Override
	protected void onDestroy() {
		// A recording still running when the screen closes is stopped, which ends the microphone
		// capture and the timer.
		stopRecording();
		super.onDestroy();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.start_btn:
			// The free-space check runs when a recording is to start, and a refused start turns the
			// toggle back off; pressing to stop always stops.
			if(!mStartRecording || getFilename(true)!=null){
				// mStartRecording still holds its value from before this press, so true means this
				// press starts a recording.
				if (mStartRecording) {
					startRecording();
					bulb.setVisibility(ImageView.VISIBLE);
					bulb.invalidate();
					recordingLayout.setVisibility(LinearLayout.VISIBLE);
					// In the RECORD_BUTTON state, false disables play and hides upload and cancel
					// while recording runs.
					enableAllButtons(false,RECORD_BUTTON);
				}else{
					com.telvelix.vvm.utils.Log.i("Stop button pressed...");
					MyUtils.SendReport(this, "greeting_recorded");

					stopRecording();
			
				}
			}else startStop_btn.setChecked(false);
			break;
		case R.id.play_btn:
			// Play and stop alternate on mStartPlaying. While playing, the PLAY_BUTTON state
			// disables record, upload and cancel.
			if(getFilename(false)!=null){
				if (mStartPlaying) {
					enableAllButtons(false,PLAY_BUTTON);
					startPlaying();
					play_btn.setText(R.string.stop);
					play_btn.invalidate();
				}else{
					stopPlaying();
					enableAllButtons(true,PLAY_BUTTON);
					play_btn.setText(R.string.play);
					play_btn.invalidate();
				}
				// Flipped after either branch, so the next press does the opposite.
				mStartPlaying = !mStartPlaying;
			}
			break;
		case R.id.upload_btn:
			MyUtils.SendReport(this, "greeting_recorded");

			if(getFilename(false)==null) break;
			File file = new File(getFilename(false));
			if(file==null) break;
			// The uploading dialog stays up until onActivityResult closes it.
			runOnUiThread(new Runnable(){
				public void run() {
					MyUtils.showProgressBarDialog(NewMessageRecorder.this,getString(R.string.uploading));
				}
			});
			InputStream inputStream = null;
			byte[] fileBytes = null;
			try {
				com.telvelix.vvm.utils.Log.i("Starting to convert the wave file to byte array");
				inputStream = new FileInputStream(file);
				// The array is sized from the file length and filled by one read call.
				fileBytes = new byte[(int)file.length()];
				inputStream.read(fileBytes, 0, fileBytes.length);
				System.gc();
				inputStream.close();
				com.telvelix.vvm.utils.Log.i("Completed to convert the wave file to byte array");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}				

			Intent serviceIntent = new Intent(this,RestWebService.class);
			serviceIntent.putExtra("serviceCall", 
					RestWebService.ServiceCall.VM_CUSTOM);

			com.telvelix.vvm.utils.Log.i("Starting to convert byte array to String and add to parameter");
			final ArrayList<SerializableNameValuePair> params = new ArrayList<SerializableNameValuePair>();
			// The WAV bytes travel Base64-encoded as the value of the single "vmgreeting"
			// parameter inside the service Intent.
			params.add(new SerializableNameValuePair("vmgreeting",Base64.encodeToString(fileBytes, Base64.DEFAULT)));
			com.telvelix.vvm.utils.Log.i("Completed to convert byte array to String and add to parameter");
			serviceIntent.putExtra("params", params);

			Intent resultIntent = new Intent();
			// The request code is the UPLOAD_COMPLETE ordinal (0), which onActivityResult turns
			// back into a RequestType. The service receives this PendingIntent under the "Intent"
			// extra to report its status.
			PendingIntent pendingResult = createPendingResult(
					RequestType.UPLOAD_COMPLETE.ordinal(), resultIntent, 0);
			serviceIntent.putExtra("Intent", pendingResult);
			com.telvelix.vvm.utils.Log.i("Calling the service....");
			startService(serviceIntent);

			break;
		case R.id.cancel_btn:
			// Closing the screen leads to onDestroy, which stops any recording still running.
			this.finish();
			break;
		}
	}

	/**
	 * Sets the usable controls for one state. PLAY_BUTTON switches record, upload and cancel
	 * together. RECORD_BUTTON switches play and shows or hides upload and cancel. In NO_RECORDING,
	 * play and upload are inverted against the flag.
	 */
	private void enableAllButtons(boolean isEnabled, int buttonsState){
		switch(buttonsState){
		case PLAY_BUTTON:
			startStop_btn.setEnabled(isEnabled);
			upload_btn.setEnabled(isEnabled);
			cancel_btn.setEnabled(isEnabled);
			break;
		case RECORD_BUTTON:
			play_btn.setEnabled(isEnabled);
			upload_btn.setVisibility(isEnabled?Button.VISIBLE:Button.INVISIBLE);
			cancel_btn.setVisibility(isEnabled?Button.VISIBLE:Button.INVISIBLE);
			break;
		case NO_RECORDING:
			startStop_btn.setEnabled(isEnabled);
			cancel_btn.setEnabled(isEnabled);
			cancel_btn.setVisibility(isEnabled?Button.VISIBLE:Button.GONE);
			// With true, upload is removed because there is nothing to upload yet; with false it
			// shows.
			upload_btn.setVisibility(isEnabled?Button.GONE:Button.VISIBLE);
			play_btn.setEnabled(!isEnabled);
			break;
		}
	}

	/**
	 * Its ordinals serve as request codes for createPendingResult, and onActivityResult decodes
	 * them by index, so the order of constants matters.
	 */
	public enum RequestType{
		UPLOAD_COMPLETE;
	}

	/**
	 * Runs when the service's pending result fires. requestCode and resultCode index into
	 * RequestType and RestWebService.RequestStatus values, so both must be valid ordinals.
	 * Connection and timeout errors show a network message. Any other failed status is reported
	 * with its code; for example, resultCode 3 sends "greeting_upload_fail_3" and shows a title
	 * ending in " - 3".
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		com.telvelix.vvm.utils.Log.i("onActivityResult");
		// The uploading dialog closes before any outcome dialog appears.
		MyUtils.closeProgressBarDialog();

		RequestType requestType = RequestType.values()[requestCode];
		RestWebService.RequestStatus requestStatus = RestWebService.RequestStatus.values()[resultCode];
		com.telvelix.vvm.utils.Log.i("requestType: " + requestType.name());
		com.telvelix.vvm.utils.Log.i("requestStatus is: " + requestStatus.name());
		if(requestStatus.equals(RestWebService.RequestStatus.SUCCESS)){
			switch(requestType){
			case UPLOAD_COMPLETE:
				com.telvelix.vvm.utils.Log.i("The upload is complete.");
				MyUtils.showOKDialog(this,getString(R.string.upload_complete),
						getString(R.string.message_saved));
				MyUtils.SendReport(this, "greeting_upload_success");

				MyUtils.showOKDialog(this,getString(R.string.upload_complete),
						getString(R.string.message_saved), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Only the positive button closes the screen after a successful
								// upload.
								if (which == DialogInterface.BUTTON_POSITIVE)
								NewMessageRecorder.this.finish();
							}
						});
				
				break;
			}

		} else if(requestStatus.equals(RestWebService.RequestStatus.CONNECTION_ERROR) ||
				requestStatus.equals(RestWebService.RequestStatus.TIME_OUT_ERROR)){
			MyUtils.showOKDialog(this,getString(R.string.connection_error_dialog_title),
					getResources().getString(R.string.network_connection_error));
		}else{
			MyUtils.SendReport(this, "greeting_upload_fail_"+resultCode);
			MyUtils.showOKDialog(this,getString(R.string.error_dialog_title)+" - "+resultCode,
					getResources().getString(R.string.upload_error));
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		play_btn.setText(R.string.play);
		play_btn.invalidate();
		mStartPlaying = true;
		enableAllButtons(true, PLAY_BUTTON);
	}
	/**
	 * Runs on the Timer's own thread, so every view change is posted with runOnUiThread.
	 */
	private class ProgressTimerTask extends TimerTask {
		@Override
		public void run() {
			long current = new Date().getTime();
			final long sinceStart = current-currentTime;
			if(sinceStart<MAX_RECORDING_TIME){
				// For example, 7345 ms elapsed gives 36.725, shown as 36 percent after the int
				// cast.
				final double progress = ((double)sinceStart/MAX_RECORDING_TIME)*100;
				// 7345 ms splits into 7 seconds and a remainder of 345 ms.
				final long seconds = sinceStart /1000 ;
				final long mms = sinceStart % 1000;
				String secondsString = ""+seconds;
				String tempProgressString = secondsString;
				// Pads single-digit seconds to two digits, so 7 becomes "07".
				if(secondsString.length()<2)
					tempProgressString = "0"+secondsString;
				// Takes the first two digits of the millisecond part padded to three. For example,
				// 345 gives "34" and 45 gives "045" and then "04", so 7345 ms is shown as "07:34"
				// and 7045 ms as "07:04".
				String temp =(1000+mms+"").substring(1);
				temp = temp.substring(0, 2);
				final String secondsString2 = tempProgressString;
				final String milleSecondsString2 = temp;

				runOnUiThread(new Runnable(){

					@Override
					public void run() {
						progressBar.setProgress((int)progress);
						progressText.setText(secondsString2+":"+milleSecondsString2);					
					}

				});
			}else{
				// At or past the limit, the stop is posted to the UI thread, since stopRecording
				// changes views.
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						com.telvelix.vvm.utils.Log.i("Calling stopRecording");
						stopRecording();
					}
				});
			}
		}
	}
	@Override
	protected void onResume() {
		AppStartTrace.setLauncherActivityOnResumeTime("com.telvelix.vvm.NewMessageRecorder");
		super.onResume();
	}
	@Override
	protected void onStart() {
		AppStartTrace.setLauncherActivityOnStartTime("com.telvelix.vvm.NewMessageRecorder");

		super.onStart();
	}
}
