package com.telvelix.acl.requests;

import com.telvelix.acl.requests.auth.AuthorizedRequest;
import com.google.common.base.Joiner;

import java.util.List;

/**
 * Requests the API service to delete or undelete the given message ids.
 */
public class SetSmsDeletedFlagRequest extends AuthorizedRequest<Void> {

    private final List<String> messageIds;
    private final boolean delete;


    /**
     * Public, unlike the call request, so callers may pass the flag directly instead of using
     * delete() or undelete().
     */
    public SetSmsDeletedFlagRequest(List<String> messageIds, boolean delete) {
        super(Void.class);
        this.messageIds = messageIds;
        this.delete = delete;
    }


    /**
     * Create a messages delete request.
     *
     * @param messageIds The list of ids of messages to be deleted.
     * @return A built request.
     */
    public static SetSmsDeletedFlagRequest delete(List<String> messageIds) {
        return new SetSmsDeletedFlagRequest(messageIds, true);
    }

    /**
     * Create a messages undelete request.
     *
     * @param messageIds The list of ids of messages to be undeleted.
     * @return A built request.
     */
    public static SetSmsDeletedFlagRequest undelete(List<String> messageIds) {
        return new SetSmsDeletedFlagRequest(messageIds, false);
    }

    @Override
    public Void loadData(String authToken) {
        // Deleting and undeleting use separate service calls, not one call with a flag as the read
        // requests do.
        if (delete)
            getService().deleteSms(authToken, Joiner.on(",").join(messageIds));
        else {
            getService().undeleteSms(authToken, Joiner.on(",").join(messageIds));
        }
        return null;
    }

}
