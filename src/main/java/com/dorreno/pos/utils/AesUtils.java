package com.dorreno.pos.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the sign-in payload: AES/ECB/PKCS5Padding over the UTF-8 text with a 16-byte key,
 * standard Base64 output without line breaks (android.util.Base64, which minSdk 21 has). The
 * backend decrypts with the same key.
 */
public class AesUtils {

    private static final String KEY = "dorrenoPosKey#16";

    public static String aesEncode(String content) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
