package com.telvelix.vvm.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

/**
 * Builds and starts intents for other apps.
 */
public class IntentUtil {
    /**
     * Each call takes the context it works in, so none is kept here.
     */
    public IntentUtil(Context context) {
    }

    /**
     * Opens the user's choice of email app with the recipients, subject and the files that are not
     * null attached.
     */
    public void sendEmail(Context context, File[] attachments, String[] recipients, String subject, String chooserTitle) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (File file : attachments) {
            // Null entries are skipped. If all are null, the mail is sent with no attachments.
            if (file != null) {
                uris.add(Uri.fromFile(file));
            }
        }

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // This type makes the chooser offer apps that handle email.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        Intent chooser = Intent.createChooser(intent, chooserTitle);
        // Needed because the context may not be an activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
