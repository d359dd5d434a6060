package com.telvelix.acl.requests;

import com.telvelix.acl.requests.auth.AuthorizedRequest;
import com.google.common.base.Joiner;

import java.util.List;

/**
 * Requests the API service to set the read flag for the given call ids.
 */
public class SetCallReadFlagRequest extends AuthorizedRequest<Void> {

    private final List<String> callIds;
    private final boolean read;


    /**
     * Private, so instances come only from read() and unread(), which fix the flag's meaning.
     */
    private SetCallReadFlagRequest(List<String> callIds, boolean read) {
        super(Void.class);
        // The list is stored as given, so changes by the caller before loading change what gets
        // sent.
        this.callIds = callIds;
        this.read = read;
    }


    /**
     * Create a calls read request.
     *
     * @param callIds The list of ids of calls to be marked as read.
     * @return A built request.
     */
    public static SetCallReadFlagRequest read(List<String> callIds) {
        return new SetCallReadFlagRequest(callIds, true);
    }

    /**
     * Create a calls unread request.
     *
     * @param callIds The list of ids of calls to be marked as unread.
     * @return A built request.
     */
    public static SetCallReadFlagRequest unread(List<String> callIds) {
        return new SetCallReadFlagRequest(callIds, false);
    }

    @Override
    public Void loadData(String authToken) {
        // The ids are sent as one comma-separated string, e.g. ["a","b","c"] becomes "a,b,c". An
        // empty list sends "", and a null list or null element makes the join throw.
        getService().markCallAsRead(authToken, Joiner.on(",").join(callIds), read);
        return null;

    }

}
