package com.telvelix.acl.model;

/**
 * Friends to invite.
 */
public class Contacts {
}
