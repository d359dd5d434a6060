/*
 * Authorized request that asks the service for the default promo offer through
 * getPromoOfferDefault, passing only the access token.
 */
package com.telvelix.acl.requests;

import com.telvelix.acl.model.PromoOffer;
import com.telvelix.acl.requests.auth.AuthorizedRequest;

public class PromoOfferRequest extends AuthorizedRequest<PromoOffer> {

    public PromoOfferRequest() {
        super(PromoOffer.class);
    }

    @Override
    public PromoOffer loadData(String accessToken) {
        return getService().getPromoOfferDefault(accessToken);
    }
}
