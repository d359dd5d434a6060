/*
 * Asks the service to order a phone number, optionally within a given area code, and returns the
 * resulting Phone. The area code is held as a string in which the sentinel ANY_AREA_CODE means no
 * preference. getAreaCode and hasAreaCode translate that sentinel back into null and false.
 */
package com.telvelix.acl.requests;

import com.telvelix.acl.model.Phone;
import com.telvelix.acl.requests.auth.AuthorizedRequest;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public class OrderNumberRequest extends AuthorizedRequest<Phone> {

    /**
     * Sentinel sent to orderNumber when no area code is chosen.
     */
    private static final String ANY_AREA_CODE = "NA";

    private final String areaCode;

    /**
     * Requests any default number
     */
    public OrderNumberRequest() {
        super(Phone.class);
        areaCode = ANY_AREA_CODE;
    }

    /**
     * Requests a number of the specified area code
     * @param areaCode Requested area code for the number
     */
    public OrderNumberRequest(Integer areaCode) {
        super(Phone.class);
        // A null area code fails here with NullPointerException instead of being stored as the
        // text "null".
        Preconditions.checkNotNull(areaCode, "Area code can't be null");
        // Stored as text so it can share one field with the sentinel; 212 becomes "212".
        this.areaCode = String.valueOf(areaCode);
    }

    @Override
    public Phone loadData(String accessToken) {
        return getService().orderNumber(accessToken, areaCode);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("areaCode", areaCode)
                .toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        OrderNumberRequest that = (OrderNumberRequest) o;
        return Objects.equal(areaCode, that.areaCode);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(areaCode);
    }

    public Integer getAreaCode() {
        // Parses the stored text back into a number, so "212" yields 212; the sentinel yields null
        // instead.
        return hasAreaCode() ? Integer.valueOf(areaCode) : null;
    }

    /**
     * @return whether a specific area code is requested
     */
    public boolean hasAreaCode() {
        return !areaCode.equals(ANY_AREA_CODE);
    }
}
