/*
 * Asks the service for a count of phone numbers, optionally within an area code, and returns them
 * as strings. The count must be non-null at construction, and both values form equality, hashing
 * and toString.
 */
package com.telvelix.acl.requests;

import com.telvelix.acl.requests.auth.AuthorizedRequest;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.List;

public class GetPhoneNumbersRequest extends AuthorizedRequest<List<String>> {


    private final Integer numToFetch;
    /**
     * May be null; a null area code goes straight to the service call and compares equal to
     * another null.
     */
    private final String area_code;

    public GetPhoneNumbersRequest(Integer numToFetch, String area_code) {
        // The raw cast through Class is needed because Java has no List<String> class literal.
        super((Class<List<String>>) (Class) List.class);
        // Throws NullPointerException with this message before any field is set, so every built
        // request has a count. Zero or negative counts are not rejected here.
        Preconditions.checkNotNull(numToFetch, "numToFetch can't be null");
        this.numToFetch = numToFetch;
        this.area_code = area_code;
    }

    @Override
    public List<String> loadData(String authHeader) {
        return getService().getPhoneNumbers(authHeader, numToFetch, area_code);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("numToFetch", numToFetch)
                .add("area_code", area_code)
                .toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GetPhoneNumbersRequest that = (GetPhoneNumbersRequest) o;
        return Objects.equal(this.numToFetch, that.numToFetch) &&
                Objects.equal(this.area_code, that.area_code);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(numToFetch, area_code);
    }

    public Integer getNumToFetch() {
        return numToFetch;
    }

    public String getArea_code() {
        return area_code;
    }

}
