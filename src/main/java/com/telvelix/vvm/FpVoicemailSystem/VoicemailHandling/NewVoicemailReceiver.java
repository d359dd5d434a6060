package com.telvelix.vvm.FpVoicemailSystem.VoicemailHandling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Manifest receiver for com.telvelix.acl.NEW_VOICEMAIL_RECEIVED while the voicemail screen is not
 * listening itself: starts the background download with notifications.
 */
public class NewVoicemailReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's content is not read, so any delivery starts a download. The true asks for
        // notifications.
        VoicemailDownloadService.StartDownloadService(context,
                VoicemailDownloadService.IntentExtras.FOR_BACKGROUND_PROCESS, true);
    }
}
