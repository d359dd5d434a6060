/*
 * Sends one voice plan SKU to the service's addInternationalPlan call under the caller's auth
 * header and returns the resulting Purchase. Equality, hashing and the string form all rest on
 * that SKU, so two requests for the same SKU compare equal and hash alike.
 */
package com.telvelix.acl.requests;

import com.telvelix.acl.model.Purchase;
import com.telvelix.acl.requests.auth.AuthorizedRequest;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class AddInternationalPlanRequest extends AuthorizedRequest<Purchase> {


    /**
     * Passed to the service exactly as given; a null SKU is allowed by equals and hashCode, since
     * Guava Objects handles nulls.
     */
    private final String voicePlanSku;

    public AddInternationalPlanRequest(String sku) {
        super(Purchase.class);
        this.voicePlanSku = sku;
    }


    @Override
    public Purchase loadData(String authHeader) {
        return getService().addInternationalPlan(authHeader, voicePlanSku);
    }

    public String getSku(){
        return voicePlanSku;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AddInternationalPlanRequest that = (AddInternationalPlanRequest) o;
        return Objects.equal(this.voicePlanSku, that.voicePlanSku);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(voicePlanSku);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("voicePlanSku", voicePlanSku)
                .toString();
    }
}
