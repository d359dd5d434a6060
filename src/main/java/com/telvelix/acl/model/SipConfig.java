/*
 * SIP account settings read from JSON: status and message, server credentials, phone number,
 * account name, country, per-app settings, the kinds of traffic the client handles, and a Pravala
 * flag. The class has no setters, so values arrive through the fields. toString gives a
 * log-friendly dump with the password cut short.
 */
package com.telvelix.acl.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

public class SipConfig {
    private String status;
    private String message;

    private String externalId;
    private String server;
    private String username;
    private String password;
    private String phoneNumber;
    private String accountName;

    private Country country;
    /**
     * No getter is named for this map, so the annotation is what lets Jackson fill it from the
     * "settings" property.
     */
    @JsonProperty
    private Map<APP_SETTING,Object> settings;

    private List<CLIENT_HANDLES> clientHandles;
    /**
     * Stays false when the JSON omits it.
     */
    private boolean shouldEnablePravala = false;

    public String getStatus() {
        return status;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getServer() {
        return server;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getMessage() {
        return message;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Country getCountry() {
        return country;
    }

    public Object getSetting (APP_SETTING setting) {
        // Returns null for a setting the map lacks. A null map makes this throw
        // NullPointerException.
        return settings.get(setting);
    }

    public List<CLIENT_HANDLES> getClientHandles () {
        return clientHandles;
    }

    public boolean getShouldEnablePravala () {
        return shouldEnablePravala;
    }


    @Override
    public String toString() {

        // Status, message, externalId and settings are left out of the dump.
        String ret = "ConfigData:\n";
        ret += String.format("phoneNumber => %s\n", phoneNumber);
        ret += String.format("username => %s\n", username);
        // Shows only the first four characters of the password; a password shorter than four
        // characters or null shows none.
        ret += String.format("password => %s\n", String.format("%s...",password != null && password.length() >= 4 ? password.substring(0,4) : ""));
        ret += String.format("server => %s\n", server);
        ret += String.format("accountName => %s\n", accountName);
        // A null country or clientHandles shows as null.
        ret += String.format("country  => %s\n", country);
        ret += String.format("clientHandles  => %s\n", clientHandles);
        ret += String.format("shouldEnablePravala  => %s", shouldEnablePravala);

        return ret;
    }

    /**
     * Values that can appear in the clientHandles list.
     */
    public enum CLIENT_HANDLES {
        PHONE_CALLS,
        MESSAGES
    }

    /**
     * Keys of the settings map that getSetting reads.
     */
    public enum APP_SETTING {
        PREMIUM_VOICE_UPSELL_THRESHOLD,
        PREMIUM_VOICE_CALL_THRESHOLD
    }
}
