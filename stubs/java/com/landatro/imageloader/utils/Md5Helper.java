/*
 * Part of the stand-in replacement for the landatro imageloader library (not served by any
 * registry), written from this app's calls: the MD5 hex digest used as a cache key.
 */
package com.landatro.imageloader.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Helper {

    private Md5Helper() {
    }

    /** Lower-case hex MD5 of the UTF-8 bytes; "" for null. */
    public static String toMD5(String text) {
        if (text == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
