package com.telvelix.vvm;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;

import com.telvelix.vvm.FpVoicemailSystem.DataModels.VoiceMail;
import com.telvelix.vvm.FpVoicemailSystem.MessageDB;
import com.telvelix.vvm.network.RestWebService;
import com.telvelix.vvm.utils.FileUtil;
import com.telvelix.vvm.utils.Log;
import com.telvelix.vvm.utils.MyUtils;
import com.telvelix.vvm.utils.NetworkUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

/**
 * Downloads one voicemail file in the background, then stores it and signals the PendingIntent
 * from the UI thread. Params are URL, unused, timestamp, Context and PendingIntent, in that order.
 */
public class DownloadFile extends AsyncTask<Object, Integer, String> {

	private String source;
	private String destination;
	private boolean isDownloadSuccessful = false;
	private boolean isPermissionError = false;
	private boolean isSDInstalled = true;
	private boolean isMemmoryFull = false;
	private MessageDB messageDB;
	private PendingIntent intent;
	private long timeStamp;
	private String msgId;
	private Context context;

	@SuppressLint("NewApi")
	@Override
	protected String doInBackground(Object... params) {
		Log.i("DownloadFile: Starting to download.");
		// Reset the flags so each run starts clean, since onPostExecute picks the error code from
		// them.
		isPermissionError = false;
		isDownloadSuccessful = false;
		isSDInstalled = true;
		isMemmoryFull = false;
		URL url = null;

		try {
			url = new URL(params[0].toString());
		} catch (MalformedURLException e) {
			Log.e("MalformedURLException", e);
			isDownloadSuccessful = false;
			return null;
		}

		source = url.toString();
		timeStamp = Long.parseLong(params[2].toString());
		intent = (PendingIntent) params[4];

		// Get msgId from url
		char endingChar = '.';
		int lastSlash = source.lastIndexOf('/');
		int lastDot = source.lastIndexOf(endingChar);
		// The id is the text between the last slash and the last dot; for .../a_b_c_123.wav it is
		// a_b_c_123. A URL with no dot after the last slash is reported as a download error.
		if (lastDot < lastSlash) {
			return null;
		}
		msgId = source.substring(lastSlash + 1, lastDot);

		context = (Context) params[3];

		try {
			File dir = FileUtil.getWriteableDir(context);
			
			// Abort if there is no free space left
			if(FileUtil.hasNoFreeSpace(dir))
			{
				isMemmoryFull = true;
				return null;
			}

			// Warn the user when free space is running low
			if(!FileUtil.hasEnoughFreeSpace(dir)) {
				MyUtils.showOKDialog(context,
						context.getString(R.string.memory_almost_full_dialog_title),
						context.getString(R.string.memory_almost_full_dialog_text));
			}

			dir.mkdir();
			dir.setReadable(true, true);

			if (dir.canWrite()) {
				String urlString = url.toString();
				// The substring keeps its leading slash, and File joins it under dir as a single
				// name.
				File file = new File(dir, urlString.substring(urlString.lastIndexOf('/')));

				if (!file.exists()) {
					file.createNewFile();
					file.setWritable(true);
				}

				// Only this path marks success. A download exception is caught below and reported
				// as DOWNLOAD_ERROR.
				if (file.canWrite()) {
					file = NetworkUtils.downloadFile(file, url.toString());

					destination = file.getAbsolutePath();
					isDownloadSuccessful = true;
				} else {
					isDownloadSuccessful = false;
					isPermissionError = true;
				}
			} else {
				// User does not have permission to write to this dir, FAIL
				isDownloadSuccessful = false;
				isPermissionError = true;
			}

			Log.i("destination is: " + destination);

		} catch (Exception e) {
			e.printStackTrace();
			isDownloadSuccessful = false;
		}

		return null;

	}

	@Override
	protected void onPostExecute(String result) {
        super.onPostExecute(result);
        storeDownloadedVM();
	}

	private void storeDownloadedVM() {
		if (isDownloadSuccessful) {
			Log.i("** Download was successful **");

			VoiceMail voiceMail = new VoiceMail();
			voiceMail.setId(0);

			// Separate info off the file name, <time stamp>_<n>_<number>
			StringTokenizer tokenizer = new StringTokenizer(msgId, "_");

			// Keeps the first five underscore-separated parts of the name; with fewer than three
			// the number stays empty.
			String[] array = new String[5];
			int i = 0;

			while (tokenizer.hasMoreTokens() && i < array.length) {
				array[i] = tokenizer.nextToken();
				i++;
			}

			// Extract number from the file name
			String number = array[2] == null ? "" : array[2];
			// Remove the 4-character ".wav" suffix, so "5551234.wav" becomes "5551234".
			if(number.endsWith(".wav"))
			{
				number = number.substring(0, number.length() - 4);
			}
			voiceMail.setNumber(number);

			voiceMail.setMsgId(msgId);
			voiceMail.setFilename(destination);
			voiceMail.setMsgType("new");
			voiceMail.setTimestamp(timeStamp);

			int duration = 0;
			File file = new File(destination);

			// If the media player fails, duration stays 0 and the message is still stored.
			MediaPlayer mediaPlayer = new MediaPlayer();
			try {
				mediaPlayer.setDataSource(file.getAbsolutePath());
				mediaPlayer.prepare();
				duration = mediaPlayer.getDuration();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				mediaPlayer.release();
			}

			voiceMail.setDuration(duration);
			voiceMail.lookUp(context);

			// Send a request to delete the new message from the network
            Log.i("Sending request to delete the message -> " + source);
			// The delete request is sent before the duplicate check, so it goes out even when the
			// message already exists locally.
			MyUtils.sendDeleteMessage(source, context);

			// Save the downloaded message in the database, first make sure it isn't stored already
            Log.i("Checking if message already exists in database -> " + source);
			if (!MyUtils.messageExists(source, context)) {
				Log.i("Message didn't exist, saving it.");
				messageDB = new MessageDB(context);
				messageDB.storeMessage(voiceMail);
                Log.i("--- @storeDownloadedVM() complete ---");
				messageDB.close();
			} else {
				Log.i("Message already exists in database, refusing to save again.");
			}

			try {
				if (intent != null) {
					this.intent.send();
				}
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}
		} else {
			// The checks run in order, and a permission error wins over the other flags. The
			// status is sent as the enum ordinal, so the enum order must match the receiver's.
			try {
				if (intent != null) {
					if (isPermissionError) {
						intent.send(RestWebService.RequestStatus.PERMISSION_ERROR.ordinal());
					} else if (!isSDInstalled) {
						intent.send(RestWebService.RequestStatus.MISSING_SD_CARD_ERROR.ordinal());
					} else if (isMemmoryFull) {
						intent.send(RestWebService.RequestStatus.MEMORY_FULL_ERROR.ordinal());
					} else {
						intent.send(RestWebService.RequestStatus.DOWNLOAD_ERROR.ordinal());
					}
				}
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}
		}
	}

}
