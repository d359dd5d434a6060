package com.telvelix.acl.model;

/**
 * The account's user.
 */
public class User {
}
