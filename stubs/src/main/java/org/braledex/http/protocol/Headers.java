/*
 * Stand-in for the maker's framework class of the same name, which no registry serves: only the
 * members that this project and its Handlers use.
 */
package org.braledex.http.protocol;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.braledex.http.header.ContentEncodingHeader;
import org.braledex.http.header.ContentLengthHeader;
import org.braledex.http.header.ContentTypeHeader;
import org.braledex.http.header.MalformedHeaderException;

/**
 * The headers of a message, by name without regard to case; a name may have several values.
 */
public final class Headers {
    private final Map<String, Header> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Adds a value to the header of that name.
     *
     * @param name the name
     * @param value the value
     */
    public void add(final String name, final String value) {
        headers.computeIfAbsent(name, Headers::newHeader).getValues().add(value);
    }

    /**
     * Returns the first value of a typed header.
     *
     * @param type the type of the header
     * @return the first value, or null if there is none
     */
    public String getFirst(final Class<? extends Header> type) {
        final Header header = find(type);
        return header == null || header.getValues().isEmpty() ? null : header.getValues().get(0);
    }

    /**
     * Returns a typed header.
     *
     * @param <H> the type of the header
     * @param type the type of the header
     * @return the header, or null if there is none
     * @throws MalformedHeaderException if its values are not well formed
     */
    public <H extends Header> H get(final Class<H> type) throws MalformedHeaderException {
        final H header = find(type);
        if (header != null) {
            header.checkValues();
        }
        return header;
    }

    /**
     * Returns the headers by name.
     *
     * @return an unmodifiable view of the headers
     */
    public Map<String, Header> asMapOfHeaders() {
        return Collections.unmodifiableMap(headers);
    }

    private <H extends Header> H find(final Class<H> type) {
        return headers.values().stream().filter(type::isInstance).map(type::cast).findFirst()
                .orElse(null);
    }

    private static Header newHeader(final String name) {
        switch (name.toLowerCase(Locale.ROOT)) {
        case "content-type":
            return new ContentTypeHeader();
        case "content-encoding":
            return new ContentEncodingHeader();
        case "content-length":
            return new ContentLengthHeader();
        default:
            return new Header(name);
        }
    }
}
