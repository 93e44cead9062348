/*
 * Maps numeric codepages to five cached Charset instances and back, and reports the largest byte
 * count a charset may use for one character. getCharset and getCodePage are inverse lookups over
 * the same five pairs, so a listed codepage comes back unchanged through both. Each of them throws
 * UnsupportedCharsetException for anything outside those pairs. getCodePage and getMaxBytesPerChar
 * first compare by reference against the cached instances, then by equals, so an equal Charset
 * obtained elsewhere still matches. All state is static and final, set when the class loads.
 */
package com.nhncorp.lucy.npc.util;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

/**
 * Utility class for charset and codepage
 */
public final class CharsetUtil {
    private static final int CODEPAGE_MS949 = 949;
    private static final int CODEPAGE_UTF8 = 65001;
    private static final int CODEPAGE_US_ASCII = 20127;
    private static final int CODEPAGE_SHIFT_JIS = 932;
    private static final int CODEPAGE_EUC_JP = 51932;

    private static final Charset CHARSET_MS949 = Charset.forName("MS949");
    private static final Charset CHARSET_UTF8 = Charset.forName("UTF-8");
    private static final Charset CHARSET_EUC_JP = Charset.forName("EUC-JP");
    private static final Charset CHARSET_SHIFT_JIS =
            Charset.forName("SHIFT-JIS");
    private static final Charset CHARSET_US_ASCII = Charset.forName("US-ASCII");

    private static final int MAX_SIZE_MS949 = 2;
    private static final int MAX_SIZE_UTF8 = 4;
    private static final int MAX_SIZE_EUC_JP = 3;
    private static final int MAX_SIZE_SHIFH_JIS = 3;
    private static final int MAX_SIZE_US_ASCII = 1;

    /**
     * Returns the shared cached instance, so callers may compare the result by reference; for
     * example 65001 yields CHARSET_UTF8, while an unlisted value such as 0 falls through the
     * switch to the exception.
     */
    public static Charset getCharset(int codepage) {
        switch (codepage) {
        case CODEPAGE_MS949:
            return CHARSET_MS949;
        case CODEPAGE_UTF8:
            return CHARSET_UTF8;
        case CODEPAGE_EUC_JP:
            return CHARSET_EUC_JP;
        case CODEPAGE_SHIFT_JIS:
            return CHARSET_SHIFT_JIS;
        case CODEPAGE_US_ASCII:
            return CHARSET_US_ASCII;
        }
        throw new UnsupportedCharsetException("Codepage: " + codepage);
    }

    public static int getCodePage(Charset charset) {
        // Without this check a null would fail every comparison below and end in
        // UnsupportedCharsetException instead of NullPointerException.
        if (charset == null) {
            throw new NullPointerException("charset");
        }
        if (CHARSET_MS949 == charset) {
            return CODEPAGE_MS949;
        }

        if (CHARSET_UTF8 == charset) {
            return CODEPAGE_UTF8;
        }

        if (CHARSET_EUC_JP == charset) {
            return CODEPAGE_EUC_JP;
        }

        if (CHARSET_SHIFT_JIS == charset) {
            return CODEPAGE_SHIFT_JIS;
        }

        if (CHARSET_US_ASCII == charset) {
            return CODEPAGE_US_ASCII;
        }

        // Equality fallback: Charset.equals compares canonical names, so a distinct instance for a
        // listed charset still maps, e.g. another UTF-8 Charset object returns 65001.
        if (CHARSET_MS949.equals(charset)) {
            return CODEPAGE_MS949;
        }

        if (CHARSET_UTF8.equals(charset)) {
            return CODEPAGE_UTF8;
        }

        if (CHARSET_EUC_JP.equals(charset)) {
            return CODEPAGE_EUC_JP;
        }

        if (CHARSET_SHIFT_JIS.equals(charset)) {
            return CODEPAGE_SHIFT_JIS;
        }

        if (CHARSET_US_ASCII.equals(charset)) {
            return CODEPAGE_US_ASCII;
        }

        throw new UnsupportedCharsetException("Charset: " + charset);
    }

    /**
     * For the five known charsets the size comes from fixed constants; for example UTF-8 gives 4
     * and US-ASCII gives 1.
     */
    public static int getMaxBytesPerChar(Charset charset) {
        if (charset == null) {
            throw new NullPointerException("charset");
        }

        if (CHARSET_UTF8 == charset) {
            return MAX_SIZE_UTF8;
        }

        if (CHARSET_US_ASCII == charset) {
            return MAX_SIZE_US_ASCII;
        }

        if (CHARSET_MS949 == charset) {
            return MAX_SIZE_MS949;
        }

        if (CHARSET_EUC_JP == charset) {
            return MAX_SIZE_EUC_JP;
        }

        if (CHARSET_SHIFT_JIS == charset) {
            return MAX_SIZE_SHIFH_JIS;
        }

        if (CHARSET_UTF8.equals(charset)) {
            return MAX_SIZE_UTF8;
        }

        if (CHARSET_US_ASCII.equals(charset)) {
            return MAX_SIZE_US_ASCII;
        }

        if (CHARSET_MS949.equals(charset)) {
            return MAX_SIZE_MS949;
        }

        if (CHARSET_EUC_JP.equals(charset)) {
            return MAX_SIZE_EUC_JP;
        }

        if (CHARSET_SHIFT_JIS.equals(charset)) {
            return MAX_SIZE_SHIFH_JIS;
        }

        // Any other charset asks a new encoder, and the cast truncates its float maximum, so 2.5
        // would become 2.
        return (int) charset.newEncoder().maxBytesPerChar();
    }

    /**
     * The private constructor keeps this static-only class from being instantiated.
     */
    private CharsetUtil() {
    }
}
