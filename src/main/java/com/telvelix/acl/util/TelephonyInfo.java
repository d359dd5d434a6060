package com.telvelix.acl.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * SIM serials of both slots on devices before API 22, which have no SubscriptionManager. The
 * second slot is read through the hidden per-slot getter, so it is null where the device has none.
 */
public class TelephonyInfo {
    private String imsiSIM1;
    private String imsiSIM2;

    public static TelephonyInfo getInstance(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        TelephonyInfo telephonyInfo = new TelephonyInfo();
        telephonyInfo.imsiSIM1 = manager.getSimSerialNumber();
        try {
            telephonyInfo.imsiSIM2 = (String) TelephonyManager.class.getMethod("getSimSerialNumber", int.class).invoke(manager, 1);
        } catch (Exception e) {
            telephonyInfo.imsiSIM2 = null;
        }
        return telephonyInfo;
    }

    public String getImsiSIM1() {
        return imsiSIM1;
    }

    public String getImsiSIM2() {
        return imsiSIM2;
    }

    public boolean isDualSIM() {
        return imsiSIM2 != null;
    }
}
