package com.miridor.utils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Gives the same 32 characters for the same string on every device, so it can name files and ids.
 */
public class MD5 {

    /** The lower-case hex MD5 of the string's UTF-8 bytes. */
    public static String encode(String string) {
        try {
            // Hashing UTF-8 bytes keeps the result independent of the platform's default charset.
            byte[] digest = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
            // A positive sign and zero padding keep exactly 32 digits: a digest starting with byte
            // 0x0a keeps its leading "0a".
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Java requires every platform to provide MD5 and UTF-8, so this is not expected to
            // run.
            throw new IllegalStateException(e);
        }
    }
}
