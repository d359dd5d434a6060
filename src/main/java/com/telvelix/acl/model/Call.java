/*
 * Holds one call entry: its id, both parties, when it happened, and whether it was read or
 * deleted. Nothing here assigns the fields.
 */
package com.telvelix.acl.model;

import java.util.Date;

/**
 * One call of the call list.
 */
public class Call {
    private String id;
    private String from;
    private String to;
    /**
     * Mutable Date; getDate returns this same object, so a caller's changes show up here.
     */
    private Date date;
    private boolean read;
    private boolean deleted;

    public String getId() {
        return id;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public Date getDate() {
        return date;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isDeleted() {
        return deleted;
    }
}
