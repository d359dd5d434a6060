/*
 * Lists app-wide actions as target and action pairs, each turned once at construction into a URI
 * path for the UriDelivery system.
 */
package com.telvelix.vvm.FpVoicemailSystem;

import android.net.Uri;

import com.telvelix.vvm.UriDeliverySystem.UriDelivery;

public enum UriPackage implements UriDelivery.UriPath {
    //Target is the object the action applies to.
    //action is the associated action for the object.
    DeleteVoicemail("voicemail_instance", "delete"),
    DeleteAllVoicemails("voicemail_collection", "delete"),

    InteractionAreaCloseRequest("interaction_instance", "close"),
    InteractionAreaOpenRequest("interaction_instance", "open"),

    RefreshVoicemailList("voicemail_list", "refresh"),
    FreshInstall("app", "fresh_install"),
    BluetoothAudioStatus("app", "bluetooth_status"),
    InternetStatusNotice("app", "internet_status");


    private final String action;
    private final String target;
    private final String path;

    /**
     * Builds a relative path from target then action, e.g. DeleteVoicemail gives
     * /voicemail_instance/delete; several constants share a target and differ only by action, so
     * the path stays unique.
     */
    UriPackage(String _target, String _action) {
        target = _target;
        action = _action;
        path = new Uri.Builder()
                .appendPath(_target)
                .appendPath(_action)
                .build().getPath();
    }

    @Override
    public String getTarget() {
        return target;
    }

    @Override
    public String getAction() {
        return action;
    }

    @Override
    public String getPath() {
        // Computed once in the constructor; the fields are final, so each constant's path never
        // changes.
        return path;
    }

}
