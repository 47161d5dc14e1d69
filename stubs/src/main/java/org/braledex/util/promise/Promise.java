/*
 * Stand-in for the maker's framework type of the same name, which no registry serves: only the
 * members that this project calls.
 */
package org.braledex.util.promise;

import java.util.function.Consumer;

/**
 * The result of an operation: a value of type V, or an exception of type E.
 *
 * @param <V> the type of the value
 * @param <E> the type of the exception
 */
public interface Promise<V, E extends Exception> {
    /**
     * Returns the value, or throws the exception.
     *
     * @return the value
     * @throws InterruptedException if the wait for the result is interrupted
     * @throws E the exception that the operation ended with
     */
    V getOrThrow() throws InterruptedException, E;

    /**
     * Hands the value to the handler once there is one.
     *
     * @param onResult the handler of the value
     * @return this promise
     */
    Promise<V, E> thenOnResult(Consumer<? super V> onResult);

    /**
     * Maps the value or the exception to a new promise.
     *
     * @param <VOUT> the type of the new value
     * @param <EOUT> the type of the new exception
     * @param onResult maps the value
     * @param onException maps the exception
     * @return a promise of what the function that was applied gave or threw
     */
    <VOUT, EOUT extends Exception> Promise<VOUT, EOUT> then(
            Function<? super V, VOUT, EOUT> onResult,
            Function<? super E, VOUT, EOUT> onException);

    /**
     * A function that may throw a checked exception.
     *
     * @param <VIN> the type of the argument
     * @param <VOUT> the type of the result
     * @param <E> the type of the exception
     */
    @FunctionalInterface
    interface Function<VIN, VOUT, E extends Exception> {
        /**
         * Applies the function.
         *
         * @param value the argument
         * @return the result
         * @throws E if the function fails
         */
        VOUT apply(VIN value) throws E;
    }
}
