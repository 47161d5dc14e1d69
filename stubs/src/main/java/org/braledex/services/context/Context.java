/*
 * Stand-in for the maker's framework type of the same name, which no registry serves: the
 * project only hands a Context on to a Handler.
 */
package org.braledex.services.context;

/**
 * The context in which a request is handled.
 */
public interface Context {
}
