/*
 * Builds an authorized query for the call log, filtered by an optional date range, a call
 * direction and deleted and read flags. The constructor flattens a CallDirection into two
 * booleans. loadData passes every filter to the service's listCalls, converting each Date to epoch
 * milliseconds or null. Equality and hashing cover all six filter fields, so two requests with the
 * same filters compare equal.
 */
package com.telvelix.acl.requests;

import com.telvelix.acl.model.ListCallsResponse;
import com.telvelix.acl.requests.auth.AuthorizedRequest;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Date;

public class ListCallsRequest extends AuthorizedRequest<ListCallsResponse> {

    /**
     * Either bound may be null; time() then hands listCalls null instead of a millisecond value.
     */
    private final Date startDate;
    private final Date endDate;
    private final boolean includeOutgoing;
    private final boolean includeIncoming;
    private final boolean includeDeleted;
    private final boolean includeRead;

    /**
     * Each constant stores an (incoming, outgoing) pair in that order; ONLY_INCOMING, for example,
     * yields incoming=true and outgoing=false, which the constructor copies into includeIncoming
     * and includeOutgoing.
     */
    public enum CallDirection {
        ANY(true, true),
        ONLY_INCOMING(true, false),
        ONLY_OUTGOING(false, true);

        private final boolean incoming;
        private final boolean outgoing;

        CallDirection(boolean incoming, boolean outgoing) {
            this.incoming = incoming;
            this.outgoing = outgoing;
        }
    }

    /**
     * @param startDate       can be null
     * @param endDate         can be null
     * @param direction       can't be null
     * @param includeDeleted  whether deleted calls should be included
     * @param includeRead     whether read calls should be included
     */
    public ListCallsRequest(Date startDate, Date endDate, CallDirection direction,
                            boolean includeDeleted, boolean includeRead) {
        super(ListCallsResponse.class);
        this.startDate = startDate;
        this.endDate = endDate;
        // Reading a field of a null direction throws NullPointerException, so the documented
        // "can't be null" rule is enforced here.
        this.includeOutgoing = direction.outgoing;
        this.includeIncoming = direction.incoming;
        this.includeDeleted = includeDeleted;
        this.includeRead = includeRead;
    }

    @Override
    public ListCallsResponse loadData(String accessToken) {
        // Argument order matters: outgoing comes before incoming in this call, the reverse of the
        // CallDirection constructor's parameter order.
        return getService().listCalls(accessToken, time(startDate), time(endDate), includeOutgoing, includeIncoming, includeDeleted, includeRead);
    }

    /**
     * Returns a boxed Long so a null date stays null; a Date one second after the epoch gives
     * 1000L.
     */
    private Long time(Date date) {
        return date == null ? null : date.getTime();
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public boolean isIncludeOutgoing() {
        return includeOutgoing;
    }

    public boolean isIncludeIncoming() {
        return includeIncoming;
    }

    public boolean isIncludeDeleted() {
        return includeDeleted;
    }

    public boolean isIncludeRead() {
        return includeRead;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ListCallsRequest that = (ListCallsRequest) o;
        // Objects.equal treats two null dates as equal, so requests with no start or end date
        // still match each other.
        return Objects.equal(this.includeOutgoing, that.includeOutgoing) &&
                Objects.equal(this.includeIncoming, that.includeIncoming) &&
                Objects.equal(this.includeDeleted, that.includeDeleted) &&
                Objects.equal(this.includeRead, that.includeRead) &&
                Objects.equal(this.startDate, that.startDate) &&
                Objects.equal(this.endDate, that.endDate);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the six fields that equals compares, so equal requests always get equal
        // hash codes.
        return Objects.hashCode(startDate, endDate, includeOutgoing, includeIncoming, includeDeleted, includeRead);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("startDate", startDate)
                .add("endDate", endDate)
                .add("includeOutgoing", includeOutgoing)
                .add("includeIncoming", includeIncoming)
                .add("includeDeleted", includeDeleted)
                .add("includeRead", includeRead)
                .toString();
    }
}
