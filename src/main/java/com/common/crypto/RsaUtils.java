/*
 * Encrypts data with an RSA public key that arrives as Base64 text of its X.509 encoding, using
 * PKCS#1 v1.5 padding. encryptStringByPublicKey encodes the string as UTF-8 and passes it to
 * encryptByPublicKey, which builds the key with getPublicRSAKey, runs a Cipher and hands back
 * bytes that are then Base64-encoded. Every failure is logged and surfaces as a null return rather
 * than an exception.
 */
package com.common.crypto;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * RSA 公钥加密工具包
 *
 */
public final class RsaUtils {

    /**
     * Returns the ciphertext, or null when a caught cipher exception occurs. With this padding the
     * input may be at most the modulus length minus 11 bytes, e.g. 256 - 11 = 245 bytes for a
     * 2048-bit key; longer data makes doFinal throw IllegalBlockSizeException, giving null.
     */
    public static byte[] encryptByPublicKey(byte[] data, String publicKeyStr) {
        byte[] encrypted = null;
        PublicKey publicKey = getPublicRSAKey(publicKeyStr);
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            encrypted = cipher.doFinal(data);
        } catch (NoSuchAlgorithmException e) {
            Log.e("RSAUtils", "encryptByPublicKey", e);
        } catch (NoSuchPaddingException e) {
            Log.e("RSAUtils", "encryptByPublicKey", e);
        } catch (InvalidKeyException e) {
            Log.e("RSAUtils", "encryptByPublicKey", e);
        } catch (BadPaddingException e) {
            Log.e("RSAUtils", "encryptByPublicKey", e);
        } catch (IllegalBlockSizeException e) {
            Log.e("RSAUtils", "encryptByPublicKey", e);
        }
        return encrypted;
    }

    /**
     * Builds an X.509 public key from its Base64 text; returns null when the text is empty or invalid.
     */
    private static PublicKey getPublicRSAKey(String publicKeyStr) {
        PublicKey publicKey = null;
        byte[] temp = null;
        if (!TextUtils.isEmpty(publicKeyStr)) {
            try {
                // Malformed Base64 throws IllegalArgumentException, which leaves temp null, so no
                // key is built and null is returned.
                temp = Base64.decode(publicKeyStr.getBytes(), Base64.DEFAULT);
                publicKeyStr = new String(temp);
            } catch (IllegalArgumentException e) {
                Log.e("RSAUtils", "getPublicRSAKey: IllegalArgumentException", e);
            }
            if (temp != null) {
                // The decoded bytes must be a DER SubjectPublicKeyInfo; other encodings fail in
                // generatePublic with InvalidKeySpecException and yield null.
                X509EncodedKeySpec keySpec = new X509EncodedKeySpec(temp);
                KeyFactory keyFactory = null;
                try {
                    keyFactory = KeyFactory.getInstance("RSA");
                } catch (NoSuchAlgorithmException e) {
                    Log.e("RSAUtils", "getPublicRSAKey: NoSuchAlgorithmException", e);
                    return null;
                }
                try {
                    publicKey = keyFactory.generatePublic(keySpec);
                } catch (InvalidKeySpecException e) {
                    Log.e("RSAUtils", "getPublicRSAKey: InvalidKeySpecException", e);
                }
            }
        }
        return publicKey;
    }

    /**
     * Returns Base64 ciphertext or null on failure; strToEncrypt must be non-null because getBytes
     * is called on it.
     */
    public static String encryptStringByPublicKey(String strToEncrypt, String publicKeyStr) {
        String temp = null;
        byte[] encrypted = null;
        try {
            encrypted = encryptByPublicKey(strToEncrypt.getBytes("UTF-8"), publicKeyStr);
        } catch (UnsupportedEncodingException e) {
            //ignore
        }
        if (encrypted != null) {
            // Base64.DEFAULT wraps the output with line breaks and ends it with a newline.
            String base64Str = new String(Base64.encode(encrypted, Base64.DEFAULT));
            temp = base64Str;
        }
        return temp;
    }

}
