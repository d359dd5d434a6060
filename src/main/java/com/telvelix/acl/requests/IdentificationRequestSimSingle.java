/*
 * Identifies a device from one SIM card ICCID, without an auth header, through the service's
 * single-SIM call. It returns the same PhoneSimIdentification type as the two-ICCID request.
 */
package com.telvelix.acl.requests;

import android.content.Context;

import com.telvelix.acl.model.PhoneSimIdentification;
import com.telvelix.acl.requests.auth.TelveLixRequest;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class IdentificationRequestSimSingle extends TelveLixRequest<PhoneSimIdentification> {


    private final String iccid1;

    /**
     * The ICCID is stored as given, null included; the Context is not kept.
     */
    public IdentificationRequestSimSingle(Context cxt, String iccid1) {
        super(PhoneSimIdentification.class);
        this.iccid1 = iccid1;
    }

    @Override
    public PhoneSimIdentification loadDataFromNetwork() {
        return getService().identifySimSingle(iccid1);
    }

    public String getIccid1(){ return iccid1; }


    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("iccid1", iccid1)
                .toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IdentificationRequestSimSingle that = (IdentificationRequestSimSingle) o;
        // Equality rests on the ICCID alone, the same single input that hashCode uses.
        return Objects.equal(this.iccid1, that.iccid1) ;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(iccid1);
    }

}
