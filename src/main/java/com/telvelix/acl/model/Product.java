package com.telvelix.acl.model;

/**
 * A product the account can buy.
 */
public class Product {
}
