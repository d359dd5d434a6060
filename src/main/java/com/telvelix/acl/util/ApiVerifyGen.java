/*
 * Produces an encrypted, Base64-encoded parameter. generateCustomParam flattens an id, a map and
 * the current time into one string. encode then transforms that string with the RSA private key
 * read from a BKS keystore bundled as a raw resource.
 */
package com.telvelix.acl.util;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.telvelix.acl.R;
import com.google.common.base.Joiner;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Map;

import javax.crypto.Cipher;

public class ApiVerifyGen {

    /**
     * Renders a map as key=>value pairs separated by colons in the map's iteration order, so a=1
     * and b=2 become a=>1:b=>2.
     */
    private static final Joiner.MapJoiner mapJoiner = Joiner.on(':').withKeyValueSeparator("=>");

    /**
     * Any failure while loading the keystore, reading the entry or encrypting is logged, and the
     * method then returns the initial empty string.
     */
    private static String encode(Context ctx, String unencodedData) {
        String strToSign = "";
        try {
            InputStream pushCertStream = ctx.getResources().openRawResource(R.raw.custom);
            Log.e("", pushCertStream == null ? "pushCertStream == null" : "pushCertStream != null");

            KeyStore keyStore = KeyStore.getInstance("BKS");

            keyStore.load(pushCertStream, "<keystore-password>".toCharArray());
            KeyStore.ProtectionParameter protParam =
                    new KeyStore.PasswordProtection("<keystore-password>".toCharArray());

            KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry) keyStore
                    .getEntry("fpop_cert", protParam);
            PrivateKey myPrivateKey = pkEntry.getPrivateKey();


            Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, myPrivateKey);
            byte[] bytes = cipher.doFinal(unencodedData.getBytes());

            strToSign = Base64.encodeToString(bytes, Base64.NO_PADDING);
            Log.i("", "Send custom as => " + strToSign);
        } catch (Exception ex) {
            Log.e("", "Exception while performing encryption", ex);
            ex.printStackTrace();
        }
        return strToSign;
    }

    public static String generateCustomParam(Context ctx, String id, Map<String, String> params) {
        String mapRepresentation = mapJoiner.join(params);
        // For id u1 and map a=1 the input is u1:a=>1: followed by the millisecond timestamp, so
        // the encrypted result changes with the clock.
        String rep = String.format("%s:%s:%s", id, mapRepresentation, System.currentTimeMillis());
        return encode(ctx, rep);
    }

}
