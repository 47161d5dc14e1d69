/*
 * Stand-in for the maker's framework class of the same name, which no registry serves: only the
 * members that this project and its Handlers use.
 */
package org.braledex.http.protocol;

/**
 * What a request and a response share: headers and an entity.
 */
public abstract class MessageImpl {
    private final Headers headers = new Headers();
    private Entity entity = new Entity(new byte[0]);

    /**
     * Returns the headers.
     *
     * @return the headers
     */
    public Headers getHeaders() {
        return headers;
    }

    /**
     * Returns the entity.
     *
     * @return the entity
     */
    public Entity getEntity() {
        return entity;
    }

    /**
     * Sets the entity.
     *
     * @param bytes the bytes of the entity
     */
    public void setEntity(final byte[] bytes) {
        entity = new Entity(bytes);
    }

    /**
     * Releases the entity.
     */
    public void close() {
        entity = new Entity(new byte[0]);
    }
}
