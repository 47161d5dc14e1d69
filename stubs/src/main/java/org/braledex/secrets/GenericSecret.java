/*
 * Stand-in for the maker's framework class of the same name, which no registry serves: only the
 * members that this project calls, and a constructor.
 */
package org.braledex.secrets;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Function;

/**
 * A secret made of raw bytes.
 */
public class GenericSecret {
    private final byte[] rawData;

    /**
     * Creates a secret from what the builder holds.
     *
     * @param builder the builder
     */
    public GenericSecret(final SecretBuilder builder) {
        this.rawData = builder.getRawData().clone();
    }

    /**
     * Hands the secret, decoded as UTF-8, to a function, and clears the characters afterwards.
     *
     * @param <R> the type of the result
     * @param function the function
     * @return what the function returns
     */
    public <R> R revealAsUtf8(final Function<char[], R> function) {
        final CharBuffer chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(rawData));
        final char[] value = Arrays.copyOf(chars.array(), chars.limit());
        Arrays.fill(chars.array(), '\0');
        try {
            return function.apply(value);
        } finally {
            Arrays.fill(value, '\0');
        }
    }
}
