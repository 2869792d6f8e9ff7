/*
 * Holds a single stateless static check that decodes the key, verifies the signature and turns
 * every failure into false instead of an exception.
 */
package com.norrolix.unityplugins;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Purchase check: signedData must carry a SHA1withRSA signature made with the private key of
 * publicKey, a Base64 X.509 RSA key. No key ships with the app; the game hands in its own.
 */
public class Security {
    private static final String TAG = "NATIVE_PLUGIN_SECURITY";
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * Returns false for an empty argument and for a malformed key, Base64 or signature.
     */
    public static boolean verifyPurchase(String publicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.e(TAG, "Purchase verification failed: missing data.");
            return false;
        }

        try {
            // The key text must decode to an X.509 SubjectPublicKeyInfo encoding; Base64.DEFAULT
            // also accepts line breaks inside the text.
            PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(
                    new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(key);
            // The signature covers the exact UTF-8 bytes of signedData, so one changed character
            // fails verification, as with "gems" to "coins" in the test.
            sig.update(signedData.getBytes(Charset.forName("UTF-8")));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Purchase verification failed: " + e);
            return false;
        }
    }
}
