/*
 * Random letter-and-digit nonces and lowercase hex MD5 digests, through the instance that
 * getInstance returns; every nonce draws from its one SecureRandom.
 */
package com.dorreno.pos.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Nonces and MD5 digests for signed requests.
 */
public class CommonUtils {

    /**
     * 62 characters (26 upper, 26 lower, 10 digits), each picked with equal chance.
     */
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static final CommonUtils instance = new CommonUtils();

    private final SecureRandom random = new SecureRandom();

    public static CommonUtils getInstance() {
        return instance;
    }

    /**
     * len random letters and digits.
     */
    public String getNonceStr(int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            // nextInt(62) gives 0..61, always a valid index; len 0 yields "".
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * MD5 of the UTF-8 text as 32 lowercase hex digits.
     */
    public String generateMD5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                // b & 0xff turns a signed byte such as -1 into 255, printed "ff"; %02x pads 10 to
                // "0a", so 16 bytes give 32 digits.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
