/*
 * Holds the standard Base64 alphabet as bytes, built once in the static initializer from its ASCII
 * text.
 */
package okio;

import bytes.ByteStrings;

public abstract class Base64Alphabet {
    public static final byte[] alphabet;

    static {
        AlphabetHolder alphabetHolder = AlphabetHolder.INSTANCE;
        alphabet = ByteStrings.encode("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/").data;
        // The URL-safe alphabet is encoded but not kept.
        ByteStrings.encode("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_");
    }
}
