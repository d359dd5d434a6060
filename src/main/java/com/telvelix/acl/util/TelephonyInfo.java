package com.telvelix.acl.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * SIM serials of both slots on devices before API 22, which have no SubscriptionManager. The
 * second slot is read through the hidden per-slot getter, so it is null where the device has none.
 */
public class TelephonyInfo {
    private String simSerial1;
    private String simSerial2;

    public static TelephonyInfo getInstance(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        TelephonyInfo telephonyInfo = new TelephonyInfo();
        telephonyInfo.simSerial1 = manager.getSimSerialNumber();
        try {
            // Slots count from 0, so 1 asks for the second SIM. Any failure of the reflective
            // call, a missing method included, leaves the second serial null.
            telephonyInfo.simSerial2 = (String) TelephonyManager.class.getMethod("getSimSerialNumber", int.class).invoke(manager, 1);
        } catch (Exception e) {
            telephonyInfo.simSerial2 = null;
        }
        return telephonyInfo;
    }

    public String getSimSerial1() {
        return simSerial1;
    }

    public String getSimSerial2() {
        return simSerial2;
    }

    /**
     * A second slot with no readable serial also counts as single SIM.
     */
    public boolean isDualSIM() {
        return simSerial2 != null;
    }
}
