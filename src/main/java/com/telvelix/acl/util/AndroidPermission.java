/*
 * Maps Android permission strings to user-facing string resources so a permission can be shown by
 * its group name. The public fields alias Manifest.permission values. The static block fills
 * myHumanMap once when the class loads, and humanName looks a permission up and resolves its
 * resource through the given Context.
 */
package com.telvelix.acl.util;

import android.Manifest;
import android.content.Context;

import com.telvelix.acl.R;

import java.util.HashMap;

public class AndroidPermission {

    public static String LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;
    public static String READ_PHONE_STATE = Manifest.permission.READ_PHONE_STATE;
    public static String READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    public static String WRITE_EXTERNAL_STOAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    public static String READ_CONTACTS = Manifest.permission.READ_CONTACTS;
    public static String WRITE_CONTACTS = Manifest.permission.WRITE_CONTACTS;
    public static String MICROPHONE = Manifest.permission.RECORD_AUDIO;
    public static String CAMERA = Manifest.permission.CAMERA;
    public static String SEND_SMS = Manifest.permission.SEND_SMS;
    public static String RECEIVE_SMS = Manifest.permission.RECEIVE_SMS;
    public static String PROCESS_OUTGOING_CALLS = Manifest.permission.PROCESS_OUTGOING_CALLS;
    public static String CALL_PHONE = Manifest.permission.CALL_PHONE;
    public static String READ_CALL_LOG= Manifest.permission.READ_CALL_LOG;
    public static String WRITE_CALL_LOG= Manifest.permission.WRITE_CALL_LOG;
    public static String USE_SIP= Manifest.permission.USE_SIP;
    public static String GET_ACCOUNTS= Manifest.permission.GET_ACCOUNTS;







    /**
     * Several permissions share one label. READ_PHONE_STATE, PROCESS_OUTGOING_CALLS, CALL_PHONE,
     * both call log permissions and USE_SIP all resolve to permission_phone_name. The constructor
     * argument is only an initial capacity, and the HashMap grows as the 16 puts need.
     */
    static HashMap<String, Integer> myHumanMap = new HashMap<>(6);
    static{
        myHumanMap.put(LOCATION, R.string.permission_location_name);
        myHumanMap.put(READ_PHONE_STATE, R.string.permission_phone_name);
        myHumanMap.put(PROCESS_OUTGOING_CALLS, R.string.permission_phone_name);
        myHumanMap.put(CALL_PHONE, R.string.permission_phone_name);
        myHumanMap.put(READ_CALL_LOG, R.string.permission_phone_name);
        myHumanMap.put(WRITE_CALL_LOG, R.string.permission_phone_name);
        myHumanMap.put(USE_SIP, R.string.permission_phone_name);
        myHumanMap.put(READ_EXTERNAL_STORAGE,R.string.permission_storage_name);
        myHumanMap.put(WRITE_EXTERNAL_STOAGE, R.string.permission_storage_name);
        myHumanMap.put(READ_CONTACTS, R.string.permission_contacts_name);
        myHumanMap.put(WRITE_CONTACTS, R.string.permission_contacts_name);
        myHumanMap.put(GET_ACCOUNTS, R.string.permission_contacts_name);
        myHumanMap.put(MICROPHONE, R.string.permission_microphone_name);
        myHumanMap.put(CAMERA, R.string.permission_camera_name);
        myHumanMap.put(SEND_SMS,R.string.permission_sms_name);
        myHumanMap.put(RECEIVE_SMS, R.string.permission_sms_name);
    }

    /**
     * For a permission missing from the map, get returns null, and unboxing that null to the int
     * resource id throws NullPointerException. Asking for CAMERA returns the text behind
     * permission_camera_name in the context's locale.
     */
    public static String humanName(Context context, String permission){
        return context.getString(myHumanMap.get(permission));
    }
}
