/*
 * Wraps SharedPreferences for string settings: each call opens the named preferences file in
 * private mode and reads or writes it. Writes commit synchronously and report success.
 * PaywallActivity keeps its promo purchase settings in the MESSAGE_DB_STATUS file.
 */
package com.telvelix.vvm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class SettingsManager {
	public static final String GROUP_STATUS = "group_status";
	public static final String MESSAGE_DB_STATUS = "message_db_status";
	public static final String MESSAGE_DB_STATUS_VERSION_2 = "ver2";
	public static final String MESSAGE_DB_STATUS_VERSION_3 = "ver3";
	public static final String MESSAGE_DB_STATUS_VERSION_4 = "ver4";
	public static final String MESSAGE_DB_STATUS_VERSION_5 = "ver5";
	/**
	 * The current version value, pointing at the version 5 string.
	 */
	public static final String MESSAGE_DB_STATUS_RECENT = MESSAGE_DB_STATUS_VERSION_5; // CURRENT VERSION
	public static final String VVM_PURCHASE_URL = "vvm_purchase_url";
	public static final String VVM_PURCHASE_TYPE = "vvm_purchase_type";
	public static final String VVM_PURCHASE_PARAMS = "vvm_purchase_params";
	/**
	 * Stored as the string copied from the offer; PaywallActivity compares it with "false".
	 */
	public static final String VVM_PURCHASE_ENABLED = "enabled";
	public static final String VVM_PURCHASE_TYPE_API_DIRECT = "API_DIRECT";
	
    private int mode = Context.MODE_PRIVATE;
    
    Context context = null;

    /**
    * Constructor. Retains a reference to the given context.
    */
    public SettingsManager(Context context) {
    	this.context = context;
    }
    
	public boolean putSetting(String sharedPrefsFile, String key, String value) {
	    SharedPreferences mySharedPreferences =
    		context.getSharedPreferences(sharedPrefsFile, mode);
	    
	    SharedPreferences.Editor mySharedPreferencesEditor = mySharedPreferences.edit(); 
	    mySharedPreferencesEditor.putString(key, value);
        // commit writes synchronously and returns false if the write failed.
        return mySharedPreferencesEditor.commit();
    }

	public String getSetting(String sharedPrefsFile, String key) {
		// A missing key reads as "".
		return getSetting(sharedPrefsFile,key,"");//return empty string if default not set
	}
	
	public String getSetting(String sharedPrefsFile, String key, String def) {
	    SharedPreferences mySharedPreferences =
    		context.getSharedPreferences(sharedPrefsFile, mode);
	    
	    String value = 
	    	mySharedPreferences.getString(key, def);
        return value;
    }
	
	public Map<String, String> getSettings(String sharedPrefsFile)
	{
		// The cast is unchecked, so a non-string value in the file surfaces as ClassCastException
		// only when a caller reads it as a String.
		return (Map<String, String>)context.getSharedPreferences(sharedPrefsFile, mode).getAll();
	}
	
	public void clearSettings(String sharedPrefsFile)
	{
		// Queues removal of each current key and commits once; any exception is swallowed, so a
		// failed clear leaves the file unchanged without a report.
		try
		{
			SharedPreferences.Editor editor = context.getSharedPreferences(sharedPrefsFile, mode).edit();
			
			for (String key : getSettings(sharedPrefsFile).keySet())
				editor.remove(key);
			
			editor.commit();
		}
		catch (Exception ex)
		{
			
		}
	}
}
