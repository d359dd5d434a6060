package com.telvelix.vvm.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Device facts the app reads in several places.
 */
public class DataStore {

    /**
     * The ISO region of the SIM, else of the network, else of the default locale, upper case as
     * the phone number library expects it.
     */
    public static String getCountry(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = null;
        // This is null when the device has no telephony service.
        if (tm != null) {
            country = tm.getSimCountryIso();
            // Without a SIM the SIM country is empty, so the network's country is tried next.
            if (TextUtils.isEmpty(country)) {
                country = tm.getNetworkCountryIso();
            }
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        // Locale.US keeps the case mapping independent of the user's language, for example Turkish
        // dotted i.
        return country.toUpperCase(Locale.US);
    }
}
