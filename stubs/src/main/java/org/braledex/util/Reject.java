/*
 * Stand-in for the maker's framework class of the same name, which no registry serves: only the
 * members that this project calls.
 */
package org.braledex.util;

/**
 * Argument and state checks that throw when a condition does not hold.
 */
public final class Reject {
    private Reject() {
    }

    /**
     * Rejects a null value.
     *
     * @param <T> the type of the value
     * @param value the value to check
     * @return the value
     * @throws NullPointerException if the value is null
     */
    public static <T> T checkNotNull(final T value) {
        return checkNotNull(value, null);
    }

    /**
     * Rejects a null value.
     *
     * @param <T> the type of the value
     * @param value the value to check
     * @param message the message of the exception
     * @return the value
     * @throws NullPointerException if the value is null
     */
    public static <T> T checkNotNull(final T value, final String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }

    /**
     * Rejects an argument for which the condition is false.
     *
     * @param condition the condition
     * @throws IllegalArgumentException if the condition is false
     */
    public static void ifFalse(final boolean condition) {
        ifTrue(!condition, null);
    }

    /**
     * Rejects an argument for which the condition is true.
     *
     * @param condition the condition
     * @param message the message of the exception
     * @throws IllegalArgumentException if the condition is true
     */
    public static void ifTrue(final boolean condition, final String message) {
        if (condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Rejects a state for which the condition is true.
     *
     * @param condition the condition
     * @param message the message of the exception
     * @throws IllegalStateException if the condition is true
     */
    public static void rejectStateIfTrue(final boolean condition, final String message) {
        if (condition) {
            throw new IllegalStateException(message);
        }
    }
}
