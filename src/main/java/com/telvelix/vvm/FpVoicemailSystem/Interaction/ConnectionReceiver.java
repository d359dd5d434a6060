/*
 * Reacts to connectivity broadcasts by classifying the active network and, when that class differs
 * from the last one seen, probing internet reachability. The probe result goes out as an
 * internet-status notice through a UriDelivery. A reachable result starts the voicemail download
 * service for background processing. The last reported class is kept in a static field shared by
 * all receiver instances, so repeated broadcasts for an unchanged network cause no further probes.
 */
package com.telvelix.vvm.FpVoicemailSystem.Interaction;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telvelix.acl.util.AndroidUtil;
import com.telvelix.acl.util.ArgCallback;
import com.telvelix.vvm.FpVoicemailSystem.UriPackage;
import com.telvelix.vvm.FpVoicemailSystem.VoicemailHandling.VoicemailDownloadService;
import com.telvelix.vvm.R;
import com.telvelix.vvm.UriDeliverySystem.UriDelivery;

public class ConnectionReceiver extends BroadcastReceiver {
    public static final String CONNECTION_3G = "3G";
    public static final String CONNECTION_2G = "2G";
    public static final String CONNECTION_WIFI = "WIFI";
    public static final String CONNECTION_LTE = "LTE";
    public static final String CONNECTION_NONE = "NONE";
    public static final String CONNECTION_UNKNOWN = "UNKNOWN";
    /**
     * Starts empty, so the first broadcast always differs from it and triggers a probe, because
     * every connection type string is non-empty.
     */
    private static String sLastReportedConnection = "";

    @Override
    public void onReceive(final Context context, Intent intent) {
        // first check for direct internet access before allowing any download.

        final UriDelivery uriDelivery = new UriDelivery(context);
        InternetCheckProtocol(context, uriDelivery);
    }

    /**
     * Returns NONE when there is no active network and WIFI for Wi-Fi. Every other network type
     * yields UNKNOWN, since the subtype switch has only a default branch.
     */
    public static String getConnectionType(Context context) {
        String type = CONNECTION_NONE;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        if (network == null) {
            return type;
        }
        if (network.getType() == ConnectivityManager.TYPE_WIFI) {
            type = CONNECTION_WIFI;
        } else {
            switch (network.getSubtype()) {
                default:
                    type = CONNECTION_UNKNOWN;
                    break;
            }
        }
        return type;
    }

    public static void InternetCheckProtocol(final Context context, final UriDelivery uriDelivery) {
        final String reportingString = getConnectionType(context);

        // Example: two broadcasts while on Wi-Fi both yield "WIFI", so the second one returns here
        // without probing.
        if (sLastReportedConnection.equals(reportingString)) return;

        sLastReportedConnection = reportingString;

        // The helper checks the host on port 80 with 3000 as its limit and hands the outcome to
        // the callback as a Boolean.
        AndroidUtil.ensureInternetReachableBackground(
                context,
                "www.google.com",
                80,
                3000,
                new ArgCallback<Void, Boolean>() {
                    @Override
                    public Void call(Boolean arg) {
                        uriDelivery.request(UriPackage.InternetStatusNotice, null).add("has_internet", arg).send();

                        if (arg) {
                            VoicemailDownloadService.StartDownloadService(context, VoicemailDownloadService.IntentExtras.FOR_BACKGROUND_PROCESS, true);
                        } else {
                            // Storing "OFFLINE", which no connection type equals, forces the next
                            // broadcast to probe again even when the network type is unchanged.
                            sLastReportedConnection = "OFFLINE";
                        }
                        return null;
                    }
                });
    }

    /**
     * A dialog needs a context that can host a window, typically an Activity.
     */
    public static void NoConnectionDialogue(Context context) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.no_network_detected)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
