/*
 * Translates between the numeric code pages used by lucy and Java Charset objects for five
 * encodings, and gives the most bytes one character may take in each. The charsets are looked up
 * once when the class loads. getCharset hands out those cached instances, and getCodePage and
 * getMaxBytesPerChar test identity against them before falling back to equals. Code pages and
 * charsets outside the five fail with UnsupportedCharsetException, except in getMaxBytesPerChar,
 * which asks the charset's own encoder.
 */
package com.nhncorp.lucy.npc.util;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

/**
 * Charset Util. Maps code pages to Charset instances and back.
 *
 */
public final class CharsetUtils {

    // Code Page used by lucy.
    private static final int CODEPAGE_MS949 = 949;

    /**
     * These five numbers are the only code pages getCharset and getCodePage know; adding one needs
     * a constant, a cached Charset and a branch in both methods.
     */
    private static final int CODEPAGE_UTF8 = 65001;

    private static final int CODEPAGE_US_ASCII = 20127;

    private static final int CODEPAGE_SHIFT_JIS = 932;

    private static final int CODEPAGE_EUC_JP = 51932;

    // charset instance.
    private static final Charset CHARSET_MS949 = Charset.forName("MS949");

    private static final Charset CHARSET_UTF8 = Charset.forName("UTF-8");

    private static final Charset CHARSET_EUC_JP = Charset.forName("EUC-JP");

    private static final Charset CHARSET_SHIFT_JIS = Charset.forName("SHIFT-JIS");

    private static final Charset CHARSET_US_ASCII = Charset.forName("US-ASCII");

    // maxBytesPerChar of charset.
    private static final int MAX_SIZE_MS949 = 2;

    /**
     * Fixed maximums used instead of the encoder's own figure for the five known charsets.
     */
    private static final int MAX_SIZE_UTF8 = 4;

    private static final int MAX_SIZE_EUC_JP = 3;

    private static final int MAX_SIZE_SHIFH_JIS = 2;

    private static final int MAX_SIZE_US_ASCII = 1;

    /**
     * Return charset instance.
     * 
     * @param codepage CodePage of Charset.
     * @return Charset instance from CodePage.
     */
    public static Charset getCharset(int codepage) {

        Charset returnCharset = null;

        // For example, 65001 returns the cached UTF-8 instance, while 1252 or 0 falls to default
        // and throws.
        switch (codepage) {
        case CODEPAGE_MS949:
            returnCharset = CHARSET_MS949;
            break;
        case CODEPAGE_UTF8:
            returnCharset = CHARSET_UTF8;
            break;
        case CODEPAGE_EUC_JP:
            returnCharset = CHARSET_EUC_JP;
            break;
        case CODEPAGE_SHIFT_JIS:
            returnCharset = CHARSET_SHIFT_JIS;
            break;
        case CODEPAGE_US_ASCII:
            returnCharset = CHARSET_US_ASCII;
            break;
        default:
            throw new UnsupportedCharsetException("Codepage: " + codepage);
        }

        return returnCharset;
    }

    /**
     * Return codepage from charset.
     * 
     * @param charset charset instance.
     * @return code page value from charset instance.
     */
    public static int getCodePage(Charset charset) {
        if (charset == null) {
            throw new NullPointerException("charset");
        }
        
        // The identity checks match the cached instances handed out by getCharset.
        if (CHARSET_MS949 == charset) {
            return CODEPAGE_MS949;
        } else if (CHARSET_UTF8 == charset) {
            return CODEPAGE_UTF8;
        } else if (CHARSET_EUC_JP == charset) {
            return CODEPAGE_EUC_JP;
        } else if (CHARSET_SHIFT_JIS == charset) {
            return CODEPAGE_SHIFT_JIS;
        } else if (CHARSET_US_ASCII == charset) {
            return CODEPAGE_US_ASCII;
        } else if (CHARSET_MS949.equals(charset)) {
            return CODEPAGE_MS949;
        } else if (CHARSET_UTF8.equals(charset)) {
            return CODEPAGE_UTF8;
        } else if (CHARSET_EUC_JP.equals(charset)) {
            return CODEPAGE_EUC_JP;
        } else if (CHARSET_SHIFT_JIS.equals(charset)) {
            return CODEPAGE_SHIFT_JIS;
        } else if (CHARSET_US_ASCII.equals(charset)) {
            return CODEPAGE_US_ASCII;
        }

        // A charset outside the five, such as ISO-8859-1, has no code page here and throws.
        throw new UnsupportedCharsetException("Charset: " + charset);
    }

    /**
     * Return max bytes per char. 1byte~4byte. MS949, UTF-8... Using Max encoding bytes.
     * 
     * @param charset charset instance.
     * @return encoding type max bytes size. if you want to use. 1byte charset. return 1.
     */
    public static int getMaxBytesPerChar(Charset charset) {
        if (charset == null) {
            throw new NullPointerException("charset");
        }
        
        // Same identity-then-equals order as getCodePage; for example, the cached UTF-8 instance
        // returns 4.
        if (CHARSET_UTF8 == charset) {
            return MAX_SIZE_UTF8;
        } else if (CHARSET_US_ASCII == charset) {
            return MAX_SIZE_US_ASCII;
        } else if (CHARSET_MS949 == charset) {
            return MAX_SIZE_MS949;
        } else if (CHARSET_EUC_JP == charset) {
            return MAX_SIZE_EUC_JP;
        } else if (CHARSET_SHIFT_JIS == charset) {
            return MAX_SIZE_SHIFH_JIS;
        } else if (CHARSET_UTF8.equals(charset)) {
            return MAX_SIZE_UTF8;
        } else if (CHARSET_US_ASCII.equals(charset)) {
            return MAX_SIZE_US_ASCII;
        } else if (CHARSET_MS949.equals(charset)) {
            return MAX_SIZE_MS949;
        } else if (CHARSET_EUC_JP.equals(charset)) {
            return MAX_SIZE_EUC_JP;
        } else if (CHARSET_SHIFT_JIS.equals(charset)) {
            return MAX_SIZE_SHIFH_JIS;
        }

        // Unknown charsets use their encoder's maxBytesPerChar, a float truncated toward zero by
        // the cast.
        return (int) charset.newEncoder().maxBytesPerChar();
    }
    
    private CharsetUtils() {
        // Not used.
    }
}
