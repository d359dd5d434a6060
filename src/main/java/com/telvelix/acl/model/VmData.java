package com.telvelix.acl.model;

/**
 * One voicemail: the URL of its audio file and when it was left (milliseconds since the epoch).
 */
public class VmData {
    private String url;
    /**
     * This is a long because milliseconds since the epoch exceed the int range.
     */
    private long tstamp;

    public String getUrl() {
        return url;
    }

    public long getTstamp() {
        return tstamp;
    }
}
