/*
 * This install's signing identity: one EC P-256 key pair, made on first use and kept in
 * app-private preferences, so the checker ID and public key stay the same across launches. The
 * checker ID is derived from the public key. Signatures are SHA256withECDSA over the UTF-8 text,
 * in base64.
 */
package org.zalvevel.devicechecker;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

final class CheckerIdentity {
    private final String publicKeyB64;
    private final PrivateKey privateKey;
    private final String checkerId;

    CheckerIdentity(Context context) throws Exception {
        SharedPreferences store = context.getSharedPreferences("checker_identity", Context.MODE_PRIVATE);
        String publicB64 = store.getString("public_key_b64", null);
        String privateB64 = store.getString("private_key_b64", null);
        if (publicB64 == null || privateB64 == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair pair = generator.generateKeyPair();
            publicB64 = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
            privateB64 = Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded());
            if (!store.edit().putString("public_key_b64", publicB64).putString("private_key_b64", privateB64).commit()) {
                throw new IllegalStateException("Checker identity could not be stored");
            }
        }
        publicKeyB64 = publicB64;
        privateKey = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateB64)));
        checkerId = "chk-" + HashUtils.sha256Hex(publicB64).substring(0, 32);
    }

    String getCheckerId() {
        return checkerId;
    }

    String getPublicKeyB64() {
        return publicKeyB64;
    }

    String sign(String text) throws Exception {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(privateKey);
        signature.update(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }
}
