/*
 * Whether a purchase is blocked, allowed, or allowed only after a conversion.
 */
package com.telvelix.acl.model;

public enum PurchaseOption {
    CANNOT_PURCHASE, CAN_PURCHASE, CAN_CONVERT_AND_PURCHASE
}
