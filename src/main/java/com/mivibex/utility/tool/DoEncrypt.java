/*
 * Static helpers for MD5 hex digests and for AES encryption whose output carries its own IV.
 */
package com.mivibex.utility.tool;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// ENCRYPT TOOL. encode/decode: AES-128 (first 16 key bytes), CBC, a random 16-byte IV before the ciphertext
public class DoEncrypt {

    // md5 as lowercase hex
    public static String md5(byte[] data) throws NoSuchAlgorithmException {
        return DoString.bytesToHex(MessageDigest.getInstance("MD5").digest(data));
    }

    /**
     * A fresh random IV per call makes equal inputs encrypt differently; PKCS5 pads to whole
     * blocks, so 20 input bytes give a 32-byte body and 48 bytes out.
     */
    public static byte[] encode(byte[] data, byte[] key) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        byte[] body = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
        byte[] out = Arrays.copyOf(iv, 16 + body.length);
        System.arraycopy(body, 0, out, 16, body.length);
        return out;
    }

    public static byte[] decode(byte[] data, byte[] key) throws Exception {
        // Splits the input back into the 16-byte IV and the ciphertext, so it accepts only what
        // encode produced with the same key.
        return cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, 16))
                .doFinal(data, 16, data.length - 16);
    }

    private static Cipher cipher(int mode, byte[] key, byte[] iv) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Keys shorter than 16 bytes make SecretKeySpec throw.
        c.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(iv));
        return c;
    }
}
