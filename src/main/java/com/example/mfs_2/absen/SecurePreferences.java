/*
 * Keeps string values in an Android SharedPreferences file, encrypted with AES in CBC mode. The
 * key is the first 16 bytes of the SHA-256 hash of the constructor's secret. Each put stores a
 * random 16-byte IV followed by the ciphertext, Base64-encoded, and getString splits them apart
 * again. When encryptKeys is set, toKey replaces every entry name with the Base64 of its SHA-256
 * hash, so put, getString and containsKey all find the same entry.
 */
package com.example.mfs_2.absen;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurePreferences {
    private SharedPreferences preferences;
    private SecretKeySpec key;
    private boolean encryptKeys;

    public SecurePreferences(Context context, String preferenceName, String secretKey, boolean encryptKeys) {
        preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        // Cutting the 32-byte digest to 16 bytes gives an AES-128 key; the same secret always
        // gives the same key, so earlier values stay readable.
        this.key = new SecretKeySpec(Arrays.copyOf(sha256(secretKey), 16), "AES");
        this.encryptKeys = encryptKeys;
    }

    public void put(String key, String value) {
        try {
            byte[] iv = new byte[16];
            // A fresh IV on each write means storing the same value twice gives different stored
            // strings.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, this.key, new IvParameterSpec(iv));
            byte[] enc = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // The layout is IV bytes 0–15, then the ciphertext; for example, a 5-byte value pads
            // to one 16-byte block, giving 32 bytes and a 44-character Base64 string.
            byte[] out = Arrays.copyOf(iv, 16 + enc.length);
            System.arraycopy(enc, 0, out, 16, enc.length);
            // commit writes before returning; any crypto failure is rethrown above as
            // IllegalStateException.
            preferences.edit().putString(toKey(key), Base64.encodeToString(out, Base64.NO_WRAP)).commit();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String getString(String key) {
        String stored = preferences.getString(toKey(key), null);
        if (stored == null) return null;
        try {
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Reads the IV from the first 16 bytes, matching put's layout; shorter input throws
            // and ends as null.
            cipher.init(Cipher.DECRYPT_MODE, this.key, new IvParameterSpec(in, 0, 16));
            // strict UTF-8 decoding also rejects the rare wrong-key result that passes the padding check
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(cipher.doFinal(in, 16, in.length - 16))).toString();
        } catch (Exception e) {
            // Bad Base64, a wrong key and corrupted data all return null, the same as a missing
            // entry.
            return null;
        }
    }

    /**
     * This checks only that the entry exists, so it can be true while getString returns null, for
     * example after the secret changes.
     */
    public boolean containsKey(String key) { return preferences.contains(toKey(key)); }

    public void clear() { preferences.edit().clear().commit(); }

    private String toKey(String key) {
        // A hashed name is always 44 characters and can't be turned back into the original name.
        return encryptKeys ? Base64.encodeToString(sha256(key), Base64.NO_WRAP) : key;
    }

    private static byte[] sha256(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
