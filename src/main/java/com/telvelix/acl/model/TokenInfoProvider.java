/*
 * Source of the current TokenInfo for code that needs tokens.
 */
package com.telvelix.acl.model;

public interface TokenInfoProvider {

    TokenInfo getTokenInfo();
}
