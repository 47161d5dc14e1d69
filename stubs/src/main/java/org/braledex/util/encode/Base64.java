/*
 * Stand-in for the maker's framework class of the same name, which no registry serves: it hands
 * on to the JDK's Base64.
 */
package org.braledex.util.encode;

/**
 * Base64 decoding.
 */
public final class Base64 {
    private Base64() {
    }

    /**
     * Decodes a Base64 string.
     *
     * @param value the Base64 text
     * @return the decoded bytes
     * @throws IllegalArgumentException if the value is not valid Base64
     */
    public static byte[] decode(final String value) {
        return java.util.Base64.getDecoder().decode(value);
    }
}
