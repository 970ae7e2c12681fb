/*
 * Exposes AppUtil's MD5 helper under this utility package without adding anything to it.
 */
package jp.minodex.java.util;

import jp.minodex.core.application.AppUtil;

/**
 * Message digests.
 */
public class Crypto {

    /**
     * @return the MD5 digest of the text as 32 lower-case hex digits (the app's AppUtil.MD5)
     */
    public static String MD5(String text) {
        return AppUtil.MD5(text);
    }
}
