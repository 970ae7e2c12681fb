/*
 * Makes a fresh random key and writes it as hex text for storing.
 */
package jp.minodex.core.crypt;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * Key material for encrypting stored values.
 */
public class CryptUtil {

    private static final int KEY_LENGTH = 16;

    /**
     * @return a new random 128-bit key as 32 lower-case hex digits
     */
    public static String generateKeyString() {
        byte[] key = new byte[KEY_LENGTH];
        new SecureRandom().nextBytes(key);
        StringBuilder builder = new StringBuilder();
        for (byte b : key) {
            // Masking turns a signed byte into 0 to 255, so -1 prints as ff, and %02x pads 10 to
            // 0a, so every byte takes exactly two digits.
            builder.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return builder.toString();
    }
}
