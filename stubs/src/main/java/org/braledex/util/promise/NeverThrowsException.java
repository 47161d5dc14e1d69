/*
 * Stand-in for the maker's framework class of the same name, which no registry serves: only the
 * members that this project calls.
 */
package org.braledex.util.promise;

/**
 * The exception type of a promise that cannot fail. No instance is ever made.
 */
public final class NeverThrowsException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private NeverThrowsException() {
    }

    /**
     * The exception handler for a promise that cannot fail.
     *
     * @param <V> the type of the new value
     * @param <E> the type of the new exception
     * @return a function that is never called
     */
    public static <V, E extends Exception> Promise.Function<NeverThrowsException, V, E> neverThrown() {
        return exception -> {
            throw exception;
        };
    }
}
