/*
 * Builds an authorized query for SMS messages, filtered by an optional date range and by flags for
 * outgoing, deleted and read messages. loadData forwards those filters to the service's listSms,
 * converting each Date to epoch milliseconds or null. Unlike the call-list request there is no
 * incoming flag. Equality, hashing and toString all cover the five filter fields.
 */
package com.telvelix.acl.requests;

import com.telvelix.acl.model.ListSmsResponse;
import com.telvelix.acl.requests.auth.AuthorizedRequest;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Date;

public class ListSmsRequest extends AuthorizedRequest<ListSmsResponse> {

    /**
     * Null bounds are allowed; time() passes them to listSms as null rather than as a millisecond
     * value.
     */
    private final Date startDate;
    private final Date endDate;
    private final boolean includeOutgoing;
    private final boolean includeDeleted;
    private final boolean includeRead;

    /**
     * @param startDate       can be null
     * @param endDate         can be null
     * @param includeOutgoing whether outgoing SMSs should be included
     * @param includeDeleted  whether deleted SMSs should be included
     * @param includeRead     whether read SMSs should be included
     */
    public ListSmsRequest(Date startDate, Date endDate,
                          boolean includeOutgoing, boolean includeDeleted,
                          boolean includeRead) {
        super(ListSmsResponse.class);
        this.startDate = startDate;
        this.endDate = endDate;
        this.includeOutgoing = includeOutgoing;
        this.includeDeleted = includeDeleted;
        this.includeRead = includeRead;
    }

    @Override
    public ListSmsResponse loadData(String accessToken) {
        // The three flags go to listSms in the order outgoing, deleted, read, after the token and
        // the two converted bounds.
        return getService().listSms(accessToken, time(startDate), time(endDate), includeOutgoing, includeDeleted, includeRead);
    }

    /**
     * Boxed Long keeps a null date null; a Date 1500 ms after the epoch becomes 1500L.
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
        ListSmsRequest that = (ListSmsRequest) o;
        // Objects.equal makes two null dates compare equal, so requests without a date range still
        // match.
        return Objects.equal(this.includeOutgoing, that.includeOutgoing) &&
                Objects.equal(this.includeDeleted, that.includeDeleted) &&
                Objects.equal(this.includeRead, that.includeRead) &&
                Objects.equal(this.startDate, that.startDate) &&
                Objects.equal(this.endDate, that.endDate);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, keeping equal requests at equal hash
        // codes.
        return Objects.hashCode(startDate, endDate, includeOutgoing, includeDeleted, includeRead);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("startDate", startDate)
                .add("endDate", endDate)
                .add("includeOutgoing", includeOutgoing)
                .add("includeDeleted", includeDeleted)
                .add("includeRead", includeRead)
                .toString();
    }
}
