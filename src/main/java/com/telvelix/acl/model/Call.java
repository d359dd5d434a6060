package com.telvelix.acl.model;

/**
 * One call of the call list.
 */
public class Call {
}
