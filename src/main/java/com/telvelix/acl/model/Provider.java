/*
 * Network providers that a SIM can support, as listed by SimInfo.
 */
package com.telvelix.acl.model;

public enum Provider {
    SPRINT, XMOBILITY, FOGG, ZOOM, UNSUPPORTED,
    TELCEL, MASMOVILC


}
