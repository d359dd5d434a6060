/*
 * Reads device and SIM identifiers from TelephonyManager, SubscriptionManager and Build, plus the
 * app's version name. getDeviceId prefers the telephony device id and falls back to Build.SERIAL,
 * and it uses getDevicePhoneType to decide whether to wait and retry first. getDeviceSims uses
 * SubscriptionManager on API 22 and above, and the TelephonyInfo helper or TelephonyManager below
 * that. It then strips every non-digit from each serial.
 */
package com.telvelix.acl.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.telvelix.acl.model.PhoneRadioType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceIdUtil {

    public static String getDeviceId(Context context) {
        TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String deviceId = tel.getDeviceId();
        if(!TextUtils.isEmpty(deviceId)){
            return deviceId;
        }

        // On CDMA phones the id is read again after a 3 second sleep on the calling thread. Any
        // other radio type, an interrupted sleep, or a CDMA retry that is still empty ends with
        // Build.SERIAL.
        PhoneRadioType phoneRadioType = getDevicePhoneType(context);
        if (phoneRadioType == PhoneRadioType.PHONE_TYPE_CDMA) {
            try {
                Thread.sleep(3000);
                deviceId = tel.getDeviceId();
                if (!TextUtils.isEmpty(deviceId)) {
                    return deviceId;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Re-setting the flag keeps the interrupt visible to callers after
                // InterruptedException has been caught here.
                Thread.currentThread().interrupt();
            }
        } else {

            if(TextUtils.isEmpty(deviceId)){
                deviceId = Build.SERIAL;
            }
        }

        if(TextUtils.isEmpty(deviceId)){
            deviceId = Build.SERIAL;
        }
        Log.i("ACL:DeviceIdUtil",String.format("deviceId = %s ",deviceId));
        return deviceId;
    }


    /**
     * Returns null when no SIM serial is available. Otherwise only the digits remain, so 12ab34
     * becomes 1234.
     */
    public static String getDeviceSim(Context context) {
        String deviceSim = null;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        deviceSim = telephonyManager.getSimSerialNumber();
        Log.i("ACL:DeviceIdUtil",String.format("deviceSim = %s ",deviceSim));
        if (deviceSim!=null) {
            deviceSim = deviceSim.replaceAll("[^\\d]", "");
        }
        return deviceSim;
    }

    /**
     * Any phone type not listed in the switch leaves the default PHONE_TYPE_NONE.
     */
    public static PhoneRadioType getDevicePhoneType(Context context) {

        PhoneRadioType phoneRadioType = PhoneRadioType.PHONE_TYPE_NONE;

        TelephonyManager telephonyManager = ((TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE));

        int phoneType = telephonyManager.getPhoneType();

        switch (phoneType) {
            case TelephonyManager.PHONE_TYPE_CDMA:
                phoneRadioType = PhoneRadioType.PHONE_TYPE_CDMA;
                break;
            case TelephonyManager.PHONE_TYPE_GSM:
                phoneRadioType = PhoneRadioType.PHONE_TYPE_GSM;
                break;
            case TelephonyManager.PHONE_TYPE_SIP:
                phoneRadioType = PhoneRadioType.PHONE_TYPE_SIP;
                break;
            case TelephonyManager.PHONE_TYPE_NONE:
                phoneRadioType = PhoneRadioType.PHONE_TYPE_NONE;
                break;
        }
        Log.i("ACL:DeviceIdUtil",String.format("phoneRadioType = %s ",phoneRadioType.name()));
        return phoneRadioType;
    }



    /**
     * The array length is forceCount when given, otherwise the number of serials found. Slots past
     * the found serials stay empty strings, serials past the length are dropped, and null serials
     * stay null. For example, forceCount 2 with one ICCID 12a3 gives 123 and an empty string,
     * while a null forceCount with no SIM gives an empty array.
     */
    public static String[] getDeviceSims(Context context, Integer forceCount){
        List<String> simList = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {

            SubscriptionManager mSubscriptionManager = SubscriptionManager.from(context);
            List<SubscriptionInfo> subscriptionInfos = mSubscriptionManager.getActiveSubscriptionInfoList();

            // getActiveSubscriptionInfoList can return null, so null is replaced with an empty
            // list before iterating.
            if (subscriptionInfos == null) {
                subscriptionInfos = Collections.emptyList();
            }
            for (SubscriptionInfo info : subscriptionInfos) {
                simList.add(info.getIccId());

            }
        } else {
            TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(context);
            String simSerial1 = null;
            String simSerial2 = null;
            boolean isDualSIM = false;

            isDualSIM = telephonyInfo.isDualSIM();
            if (isDualSIM) {
                try {
                    simSerial1 = telephonyInfo.getSimSerial1();
                    simSerial2 = telephonyInfo.getSimSerial2();

                    simList.add(simSerial1);
                    simList.add(simSerial2);
                }catch(Exception ex){
                    TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                    if(manager != null && manager.hasIccCard()){
                        simList.add(manager.getSimSerialNumber());
                    }
                }

            } else {
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                if(manager!= null && manager.hasIccCard()){
                    simList.add(manager.getSimSerialNumber());
                }

            }


        }

        int size = forceCount != null ? forceCount : simList.size();
        String[] serials = Collections.nCopies(size, "").toArray(new String[0]);

        for (int i = 0; i < serials.length && i < simList.size(); i++) {
            serials[i] = simList.get(i);
            if (serials[i] != null) {
                serials[i] = serials[i].replaceAll("[^\\d]", "");
            }
        }
        return serials;
    }

    /**
     * A NameNotFoundException for the app's own package yields null instead of an exception.
     */
    public static String getAppVersionName(Context context) {
        PackageInfo pInfo = null;
        String package_name = context.getPackageName();
        try {
            pInfo = context.getPackageManager().getPackageInfo(package_name, 0);
        } catch (PackageManager.NameNotFoundException e) {
            pInfo = null;
        }
        return pInfo != null ? pInfo.versionName : null;

    }
    public static String getDeviceSerial(){
        String serial=Build.SERIAL;
        Log.i("myfp",String.format("serial = %s ",serial));
        return serial;
    }

    public static String getDeviceSim2(Context context) {
        return null;
    }
}
