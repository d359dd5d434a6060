/*
 * Checks runtime permissions and reflects the result in a persistent notification.
 * checkPermissions returns the granted permissions, or the missing ones when inverted.
 * hasPermissions and the notification method build on that missing set. The string
 * "permissions".hashCode() serves as both the notification id and the pending intent request code,
 * so posting, replacing and cancelling all target the same notification.
 */
package com.telvelix.vvm.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.telvelix.vvm.R;

import java.util.HashSet;
import java.util.Set;

public class PermissionsUtil {
    /**
     * Returns the requested permissions that are granted when invert is false, and those not
     * granted when invert is true. Duplicates collapse in the set.
     */
    public static Set<String> checkPermissions(final Context context,
                                               final boolean invert,
                                               final String... permissions) {
        final Set<String> permissionSet = new HashSet<>(permissions.length);

        for (final String p : permissions) {
            boolean hasIt = ContextCompat.checkSelfPermission(context,
                                                              p) == PackageManager.PERMISSION_GRANTED;
            // Inverting before the add makes the same loop collect the missing permissions instead
            // of the granted ones.
            if (invert) {
                hasIt = !hasIt;
            }
            if (hasIt) {
                permissionSet.add(p);
            }
        }

        return permissionSet;
    }

    public static boolean hasPermissions(final Context context, final String... permissions) {
        final boolean invert = true;
        // True when no requested permission is missing, so an empty argument list also gives true.
        return checkPermissions(context,
                                invert,
                                permissions).isEmpty();
    }

    /**
     * Returns the missing permissions; the caller decides how to request them.
     */
    public static Set<String> doCheckPermissionsNotificationProtocol(Context context, String... permissions) {
        final Set<String> permissionsNotGranted = checkPermissions(context,
                                                                   true,
                                                                   permissions);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (permissionsNotGranted.isEmpty()) {
            // Once everything is granted, any earlier warning is removed by its shared id.
            nm.cancel("permissions".hashCode());
        } else {
            PackageManager packageManager = context.getPackageManager();
            Notification.Builder builder = new Notification.Builder(context);
            Intent notificationIntent = packageManager
                    .getLaunchIntentForPackage(context.getPackageName());
            // A tap opens the app's launch activity in a fresh task, where the permission request
            // can start.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // Ongoing keeps the user from swiping the warning away, and auto-cancel removes it
            // once tapped. High priority and all defaults make it sound and show prominently.
            Notification notification = builder.setPriority(Notification.PRIORITY_HIGH)
                                               .setDefaults(Notification.DEFAULT_ALL)
                                               .setSmallIcon(R.drawable.ic_launcher_vvm)
                                               .setAutoCancel(true)
                                               .setTicker("Visual Voicemail cannot work without your action!")
                                               .setContentTitle(context.getString(R.string.app_name))
                                               .setStyle(new Notification.BigTextStyle().bigText("Messages can't be downloaded without your action!\n" + "Please tap to granted permissions to receive your messages. Tap this to begin."))
                                               .setContentInfo("Messages cannot be downloaded without your action! Tap this to begin")
                                               .setOngoing(true)
                                               .setContentIntent(PendingIntent.getActivity(context,
                                                                                           "permissions".hashCode(),
                                                                                           notificationIntent,
                                                                                           PendingIntent.FLAG_CANCEL_CURRENT))
                                               .build();
            // Reusing the id replaces any earlier warning, so only one is shown at a time.
            nm.notify("permissions".hashCode(), notification);
        }


        return permissionsNotGranted;
    }

    /**
     * Cancels the same warning without checking the permissions.
     */
    public static void clearNotification(Context context){
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel("permissions".hashCode());
    }
}
