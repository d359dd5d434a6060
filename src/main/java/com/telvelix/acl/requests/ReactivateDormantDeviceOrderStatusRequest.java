/*
 * Queries the status of a dormant-device reactivation order, keyed by a creation time. loadData
 * passes the access token and that Date to reactivateDormantDeviceOrderStatus. Equality and
 * hashing rest on the timestamp alone, so two requests for the same instant are equal.
 */
package com.telvelix.acl.requests;

import com.telvelix.acl.model.AccountDeviceActivationStatusResponse;
import com.telvelix.acl.requests.auth.AuthorizedRequest;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Date;

public class ReactivateDormantDeviceOrderStatusRequest extends AuthorizedRequest<AccountDeviceActivationStatusResponse> {

    /**
     * The only state of the request; no null check is made, so a null Date is passed to the
     * service as it is.
     */
    private final Date timeCreated;

    public ReactivateDormantDeviceOrderStatusRequest(Date timeCreated) {
        super(AccountDeviceActivationStatusResponse.class);
        this.timeCreated = timeCreated;
    }

    @Override
    public AccountDeviceActivationStatusResponse loadData(String accessToken) {
        return getService().reactivateDormantDeviceOrderStatus(accessToken, timeCreated);
    }

    public Date getTimeCreated() {
        return timeCreated;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReactivateDormantDeviceOrderStatusRequest that = (ReactivateDormantDeviceOrderStatusRequest) o;
        // Date.equals compares millisecond values, so distinct Date objects for the same instant
        // match.
        return Objects.equal(timeCreated, that.timeCreated);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(timeCreated);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("timeCreated", timeCreated)
                .toString();
    }
}
