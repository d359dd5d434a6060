/*
 * Keeps one voicemail notification and the launcher badge count in step with a set of ids stored
 * in the "fpvvm" preferences under "noti_ids". The badge and notification count is the size of
 * that set, and the unread figure comes from the "new" messages in MessageDB. showNotification
 * does nothing while the process-wide open flag is set, and clearNotification removes the
 * notification, empties the set and removes the badge.
 */
package com.telvelix.vvm.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.telvelix.vvm.FpVoicemailSystem.MessageDB;
import com.telvelix.vvm.R;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import me.leolin.shortcutbadger.ShortcutBadger;

public class NotificationIds {
	/**
	 * Every call posts and cancels under this id, so each new notification replaces the previous
	 * one.
	 */
	final static public int NOTIFICATION_ID = 0;

	/**
	 * A static field shared by all instances and held only in memory; it resets to false when the
	 * process restarts.
	 */
	private static boolean sAppIsOpen = false;

    public static void setAppIsOpen(boolean appIsOpen) {
        sAppIsOpen = appIsOpen;
    }

	public static boolean getAppIsOpen() {
        return sAppIsOpen;
    }

    public Set<String> fetchIds(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("fpvvm", Context.MODE_PRIVATE);
        // Returns an empty set when nothing is stored. Android does not allow the returned set to
        // be changed in place, so callers should commit a new set.
        return prefs.getStringSet("noti_ids", new HashSet<String>());
	}

	public void commitIds(final Context context, final Set<String> ids) {
		final SharedPreferences prefs = context.getSharedPreferences("fpvvm", Context.MODE_PRIVATE);
        // commit writes synchronously, so the ids are on disk before the method returns.
        prefs
			.edit()
			.putStringSet("noti_ids", ids)
			.commit();
    }

    public void clearIds(final Context context) {
        final Set<String> clearedIds = new HashSet<>();
        commitIds(context, clearedIds);
    }

    /**
     * Cancels the notification, empties the stored ids and removes the launcher badge together, so
     * all three stay consistent.
     */
    public void clearNotification(final Context context) {
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ID);
        clearIds(context);

        ShortcutBadger.removeCount(context);
    }

   public void showNotification(final Context context) {
        // The user already sees the app, so no notification or badge is posted.
        if (getAppIsOpen()) {
            return;
        }

		// Get counts for applying unread status
        final MessageDB db = new MessageDB(context);
        // Unread means messages of type "new".
        final Integer unreadCount = db.getMessageCount("new");
        db.close();

        // Get total count
		final Set<String> ids = fetchIds(context);
		// The total shown is the number of stored ids, not a count from the database.
		final int messagesCount = ids.size();
		String statusText;
		// With 3 stored ids and 2 unread, the unread template receives (3, 2); with no unread
		// messages, the shorter template receives only 3.
		if (unreadCount > 0) {
			statusText = String.format(Locale.getDefault(), context.getString(R.string.voicemail_noti_new_unread), messagesCount, unreadCount);
		} else {
			statusText = String.format(Locale.getDefault(), context.getString(R.string.voicemail_noti_new), messagesCount);
		}

		Log.d("vvm_noti", statusText);

        ShortcutBadger.applyCount(context,messagesCount);

        PackageManager packageManager = context.getPackageManager();
        Notification.Builder builder = new Notification.Builder(context);

		// Get launch intent for application
        Intent notificationIntent = packageManager
                .getLaunchIntentForPackage(context.getPackageName());
        // Tapping starts the app's launch activity in a fresh task. The "from_noti" extra lets
        // that activity know how it was opened.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		notificationIntent.putExtra("from_noti", true);

		// FLAG_CANCEL_CURRENT replaces any earlier pending intent for request code 0, so the tap
		// always carries the latest intent. Auto-cancel removes the notification on tap.
		builder.setContentTitle(context.getResources().getString(R.string.app_name))
				.setContentText(statusText)
				.setTicker(statusText)
				.setDefaults(Notification.DEFAULT_ALL)
				.setSmallIcon(R.drawable.ic_launcher_vvm)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context,
						0, notificationIntent,
						PendingIntent.FLAG_CANCEL_CURRENT));

        Notification notification = builder.build();

		final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIFICATION_ID, notification);

		Log.d("vvm_noti", "notification finished");
	}
}
