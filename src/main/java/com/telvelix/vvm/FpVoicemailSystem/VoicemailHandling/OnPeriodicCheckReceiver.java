package com.telvelix.vvm.FpVoicemailSystem.VoicemailHandling;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * The periodic voicemail check: Setup schedules this receiver with the alarm manager, and each
 * alarm starts the background download with notifications.
 */
public class OnPeriodicCheckReceiver extends BroadcastReceiver {

    public static final long CHECK_INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

    /**
     * Scheduling again replaces the earlier alarm, as the pending intent is the same.
     */
    public static void Setup(Context context) {
        Intent intent = new Intent(context, OnPeriodicCheckReceiver.class);
        // The same explicit intent with request code 0 yields the same pending intent, so alarms
        // never pile up.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Inexact repeating lets the system batch the alarm with others. Elapsed-realtime time
        // ignores wall-clock changes, and WAKEUP wakes a sleeping device. The first check comes
        // one interval from now, not at once.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + CHECK_INTERVAL, CHECK_INTERVAL, pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Does the same as NewVoicemailReceiver: a background download with notifications.
        VoicemailDownloadService.StartDownloadService(context,
                VoicemailDownloadService.IntentExtras.FOR_BACKGROUND_PROCESS, true);
    }
}
