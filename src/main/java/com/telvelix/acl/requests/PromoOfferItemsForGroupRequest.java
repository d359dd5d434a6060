/*
 * Requests a given number of promo offer items for one product group. loadData sends the group's
 * name rather than the group object, together with the count. equals and hashCode compare only the
 * group and the count, so requests for the same group and count are equal.
 */
package com.telvelix.acl.requests;

import com.telvelix.acl.model.ProductGroup;
import com.telvelix.acl.model.PromoOfferItems;
import com.telvelix.acl.requests.auth.AuthorizedRequest;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class PromoOfferItemsForGroupRequest extends AuthorizedRequest<PromoOfferItems> {

    /**
     * Must be non-null by the time loadData runs, since its name is read there.
     */
    private ProductGroup productGroup;
    private Integer numberOfOffers;

    public PromoOfferItemsForGroupRequest(ProductGroup productGroup, int numberOfOffers) {
        super(PromoOfferItems.class);
        this.productGroup = productGroup;
        this.numberOfOffers = numberOfOffers;
    }

    @Override
    public PromoOfferItems loadData(String accessToken) {
        // Only productGroup.getName() reaches the service; any other state of the group is not
        // sent.
        return getService().getPromoOfferItemsForGroup(accessToken, productGroup.getName(), numberOfOffers);
    }

    public ProductGroup getProductGroup() {
        return productGroup;
    }

    public Integer getNumberOfOffers() {
        return numberOfOffers;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PromoOfferItemsForGroupRequest that = (PromoOfferItemsForGroupRequest) o;
        // Relies on ProductGroup's own equals for the group comparison; the count is compared as a
        // boxed Integer.
        return Objects.equal(productGroup, that.productGroup) &&
                Objects.equal(numberOfOffers, that.numberOfOffers);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(productGroup, numberOfOffers);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("productGroup", productGroup)
                .add("numberOfOffers", numberOfOffers)
                .toString();
    }
}
