/*
 * Single-method contract that hands out an AuthorizingRequest on each authorize call.
 */
package com.telvelix.acl.common;

import com.telvelix.acl.requests.auth.AuthorizingRequest;

public interface Authorizer {
    AuthorizingRequest authorize();
}
