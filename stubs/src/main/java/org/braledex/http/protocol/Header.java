/*
 * Stand-in for the maker's framework class of the same name, which no registry serves: only the
 * members that this project and its Handlers use.
 */
package org.braledex.http.protocol;

import java.util.ArrayList;
import java.util.List;

import org.braledex.http.header.MalformedHeaderException;

/**
 * A header: a name and its values.
 */
public class Header {
    private final String name;
    private final List<String> values = new ArrayList<>();

    /**
     * Creates a header with no values.
     *
     * @param name the name
     */
    public Header(final String name) {
        this.name = name;
    }

    /**
     * Returns the name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the values, in the order they were added.
     *
     * @return the values
     */
    public List<String> getValues() {
        return values;
    }

    /**
     * Checks that the values are well formed for this type of header.
     *
     * @throws MalformedHeaderException if they are not
     */
    protected void checkValues() throws MalformedHeaderException {
    }
}
