/*
 * Reacts to a broadcast by logging the intent's data string and, only when that string contains
 * "com.telvelix", re-runs the periodic-check setup and then starts the voicemail download service
 * for background processing.
 */
package com.telvelix.vvm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telvelix.vvm.FpVoicemailSystem.VoicemailHandling.OnPeriodicCheckReceiver;
import com.telvelix.vvm.FpVoicemailSystem.VoicemailHandling.VoicemailDownloadService;
import com.telvelix.vvm.utils.Log;

public class AppUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // This empty local class implements the extras interface only so that its constant
        // FOR_BACKGROUND_PROCESS can be named as extras.FOR_BACKGROUND_PROCESS.
        class extras implements VoicemailDownloadService.IntentExtras
        {
        }

        String data = intent.getDataString();
        Log.i("fpvvm AppUpdate", " called with: " + data);

        // A broadcast with no data string, or one that lacks the package prefix, is logged and
        // otherwise ignored.
        if(data != null && data.contains("com.telvelix"))
        {
            Log.i("fpvvm AppUpdate", " starting setup");
            OnPeriodicCheckReceiver.Setup(context);
            VoicemailDownloadService.StartDownloadService(context, extras.FOR_BACKGROUND_PROCESS, true);
            Log.i("fpvvm AppUpdate", " ending setup");
        }
    }
}
