package com.telvelix.acl.model;

/**
 * A product the account can buy.
 */
public class Product {
    /**
     * No constructor or setter assigns these fields, so only reflection fills them.
     */
    private String sku;
    private String name;

    public String getSku() {
        return sku;
    }

    public String getName() {
        return name;
    }
}
