/*
 * Unchecked signal that a request lacks a usable access token.
 */
package com.telvelix.acl.requests.auth;

public class AuthorizationRequiredException extends RuntimeException{
}
