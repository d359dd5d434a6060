package com.telvelix.acl.requests;

import com.telvelix.acl.requests.auth.AuthorizedRequest;
import com.google.common.base.Joiner;

import java.util.List;

/**
 * Requests the API service to set the read flag for the given message ids.
 */
public class SetSmsReadFlagRequest extends AuthorizedRequest<Void> {

    private final List<String> messageIds;
    private final boolean read;


    /**
     * The list is not copied, so it must not change between building the request and loading it.
     */
    public SetSmsReadFlagRequest(List<String> messageIds, boolean read) {
        super(Void.class);
        this.messageIds = messageIds;
        this.read = read;
    }


    /**
     * Create a messages read request.
     *
     * @param messageIds The list of ids of messages to be marked as read.
     * @return A built request.
     */
    public static SetSmsReadFlagRequest read(List<String> messageIds) {
        return new SetSmsReadFlagRequest(messageIds, true);
    }

    /**
     * Create a messages unread request.
     *
     * @param messageIds The list of ids of messages to be marked as unread.
     * @return A built request.
     */
    public static SetSmsReadFlagRequest unread(List<String> messageIds) {
        return new SetSmsReadFlagRequest(messageIds, false);
    }

    @Override
    public Void loadData(String authToken) {
        // All ids go in one call as a comma-separated string, e.g. ["m1","m2"] becomes "m1,m2". A
        // null list or null element makes the join throw.
        getService().markSmsAsRead(authToken, Joiner.on(",").join(messageIds), read);
        return null;
    }

}
