/*
 * Stand-in for the maker's framework: the plainest Context, with which a caller starts a chain.
 */
package org.braledex.services.context;

/**
 * A context with no parent.
 */
public final class RootContext implements Context {
}
