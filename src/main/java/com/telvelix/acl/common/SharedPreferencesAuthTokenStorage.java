/*
 * Keeps the access and refresh tokens in a private SharedPreferences file whose name ends with the
 * app's package name. Both getters return null until tokens are saved, and again after they are
 * cleared.
 */
package com.telvelix.acl.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.telvelix.acl.model.TokenInfo;

public class SharedPreferencesAuthTokenStorage implements AuthTokenStorage {
    private static final String PREFS_PREFIX = "acl-tokenStorage-";
    private static final String ACCESS_TOKEN_KEY = "accessToken";
    private static final String REFRESH_TOKEN_KEY = "refreshToken";

    private final SharedPreferences sharedPreferences;

    public SharedPreferencesAuthTokenStorage(Context context) {
        String packageName = context.getPackageName();
        sharedPreferences = context.getSharedPreferences(PREFS_PREFIX + packageName, Context.MODE_PRIVATE);
    }

    @Override
    public String getAccessToken() {
        return sharedPreferences.getString(ACCESS_TOKEN_KEY, null);
    }

    @Override
    public String getRefreshToken() {
        return sharedPreferences.getString(REFRESH_TOKEN_KEY, null);
    }

    @Override
    public void updateTokens(TokenInfo tokenInfo) {
        // A null TokenInfo leaves the stored tokens untouched rather than clearing them.
        if (tokenInfo == null) {
            return;
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(ACCESS_TOKEN_KEY, tokenInfo.getAccessToken());
        editor.putString(REFRESH_TOKEN_KEY, tokenInfo.getRefreshToken());
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getAccessToken already sees the new value.
        editor.apply();
    }

    @Override
    public void clearTokens() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Storing null through the editor removes the key, so the getters fall back to their null
        // default.
        editor.putString(ACCESS_TOKEN_KEY, null);
        editor.putString(REFRESH_TOKEN_KEY, null);
        editor.apply();
    }
}
