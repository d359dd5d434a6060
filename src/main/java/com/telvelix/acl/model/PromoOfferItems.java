package com.telvelix.acl.model;

/**
 * Promo offers of one product group.
 */
public class PromoOfferItems {
}
