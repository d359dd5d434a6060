/*
 * Sets or clears the deleted flag on a batch of calls. The private constructor is reached only
 * through the delete and undelete factories. loadData uses the stored flag to choose deleteCall or
 * undeleteCall, sending the IDs joined by commas.
 */
package com.telvelix.acl.requests;

import com.telvelix.acl.requests.auth.AuthorizedRequest;
import com.google.common.base.Joiner;

import java.util.List;

public class SetCallDeletedFlagRequest extends AuthorizedRequest<Void> {

    private final List<String> callIds;
    private final boolean delete;

    /**
     * @param callIds calls to set deleted flag on
     * @param delete  whether to delete or undelete calls
     */
    private SetCallDeletedFlagRequest(List<String> callIds, boolean delete) {
        super(Void.class);
        this.callIds = callIds;
        this.delete = delete;
    }

    /**
     * Builds a request whose loadData calls deleteCall.
     */
    public static SetCallDeletedFlagRequest delete(List<String> callIds) {
        return new SetCallDeletedFlagRequest(callIds, true);
    }

    /**
     * Builds a request whose loadData calls undeleteCall.
     */
    public static SetCallDeletedFlagRequest undelete(List<String> callIds) {
        return new SetCallDeletedFlagRequest(callIds, false);
    }

    @Override
    public Void loadData(String accessToken) {
        if (delete) {
            // IDs are joined into one comma-separated string, so ["a1", "b2"] becomes "a1,b2"; an
            // empty list gives "", and a null ID makes Joiner throw NullPointerException.
            getService().deleteCall(accessToken, Joiner.on(",").join(callIds));
        } else {
            getService().undeleteCall(accessToken, Joiner.on(",").join(callIds));
        }
        return null;
    }
}
