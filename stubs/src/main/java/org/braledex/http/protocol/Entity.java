/*
 * Stand-in for the maker's framework class of the same name, which no registry serves: a body
 * held in memory.
 */
package org.braledex.http.protocol;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * The body of a message.
 */
public final class Entity {
    private final byte[] bytes;

    Entity(final byte[] bytes) {
        this.bytes = bytes.clone();
    }

    /**
     * Returns the bytes of the body.
     *
     * @return a copy of the bytes
     */
    public byte[] getBytes() {
        return bytes.clone();
    }

    /**
     * Returns the body as it was sent, with any content encoding left in place.
     *
     * @return a stream of the bytes
     */
    public InputStream getRawContentInputStream() {
        return new ByteArrayInputStream(bytes);
    }
}
