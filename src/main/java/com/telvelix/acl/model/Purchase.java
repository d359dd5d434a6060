/*
 * Record of a purchased product and the time it was bought.
 */
package com.telvelix.acl.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * Represents a Telvelix up sale of a service or Plan
 */
public class Purchase {
    /**
     * In JSON this field is named "service", not "product", and Jackson maps that name onto this
     * field.
     */
    @JsonProperty("service")
    private Product product;

    private Date timePurchased;

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public Date getTimePurchased() {
        return timePurchased;
    }

    public void setTimePurchased(Date timePurchased) {
        this.timePurchased = timePurchased;
    }

}
