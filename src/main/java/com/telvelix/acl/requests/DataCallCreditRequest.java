/*
 * Reports a data call credit to the service from a from, to and time triple, and yields no result
 * body. All three values form the request's identity, and equals, hashCode and toString each use
 * every one of them.
 */
package com.telvelix.acl.requests;

import com.telvelix.acl.requests.auth.AuthorizedRequest;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class DataCallCreditRequest extends AuthorizedRequest<Void> {


    private final String from;
    private final String to;
    /**
     * A boxed Long, so null can be passed through; it is stored as given, with no conversion.
     */
    private final Long time;

    public DataCallCreditRequest(String from, String to, Long time) {
        // Void.class records that loadData produces no value.
        super(Void.class);
        this.from = from;
        this.to = to;
        this.time = time;
    }

    @Override
    public Void loadData(String authHeader) {
        getService().dataCallCredit(authHeader, from, to, time);
        // Void has no instances, so null is the only value to return once the service call
        // completes; an exception from the call propagates instead.
        return null;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public Long getTime() {
        return time;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DataCallCreditRequest that = (DataCallCreditRequest) o;
        return Objects.equal(this.from, that.from) &&
                Objects.equal(this.to, that.to) &&
                Objects.equal(this.time, that.time);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(from, to, time);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("from", from)
                .add("to", to)
                .add("time", time)
                .toString();
    }
}
