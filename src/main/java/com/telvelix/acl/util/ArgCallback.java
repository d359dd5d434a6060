package com.telvelix.acl.util;

/**
 * Single-method callback that takes one argument and returns a typed result, often Void.
 */
public interface ArgCallback<RETURN, ARGUMENT> {
    RETURN call(ARGUMENT value);
}
