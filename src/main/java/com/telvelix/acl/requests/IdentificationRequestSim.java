/*
 * Identifies a device by two SIM card ICCIDs, sent to the service without an auth header, and
 * yields a PhoneSimIdentification. Both ICCIDs come from the caller and together form equality,
 * hashing and the string form.
 */
package com.telvelix.acl.requests;

import android.content.Context;

import com.telvelix.acl.model.PhoneSimIdentification;
import com.telvelix.acl.requests.auth.TelveLixRequest;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class IdentificationRequestSim extends TelveLixRequest<PhoneSimIdentification> {


    private final String iccid1;
    private final String iccid2;

    /**
     * Either ICCID may be null. Order matters: swapping them gives a request that is not equal,
     * and the Context is not kept.
     */
    public IdentificationRequestSim(Context cxt, String iccid1, String iccid2) {
        super(PhoneSimIdentification.class);
        this.iccid1 = iccid1;
        this.iccid2 = iccid2;
    }

    @Override
    public PhoneSimIdentification loadDataFromNetwork() {
        // Arguments are positional, iccid1 first and then iccid2.
        return getService().identifySim(iccid1, iccid2);
    }

    public String getIccid1(){ return iccid1; }

    public String getIccid2(){ return iccid2; }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("iccid1", iccid1)
                .add("iccid2", iccid2)
                .toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IdentificationRequestSim that = (IdentificationRequestSim) o;
        return Objects.equal(this.iccid1, that.iccid1) &&
                Objects.equal(this.iccid2, that.iccid2);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(iccid1, iccid2);
    }
}
