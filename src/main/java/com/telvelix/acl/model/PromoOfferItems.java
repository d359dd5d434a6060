package com.telvelix.acl.model;

import java.util.List;

/**
 * Promo offers of one product group.
 */
public class PromoOfferItems {
    /**
     * Stays null when the response carries no offers, so callers must check it.
     */
    private List<PromoOffer> offers;

    public List<PromoOffer> getOffers() {
        return offers;
    }
}
