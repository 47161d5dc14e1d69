/*
 * Stand-in for the maker's framework class of the same name, which no registry serves: only the
 * members that this project calls. Its promises are complete when they are made.
 */
package org.braledex.util.promise;

import java.util.function.Consumer;

/**
 * Makes promises.
 */
public final class Promises {
    private Promises() {
    }

    /**
     * Makes a promise that holds a value.
     *
     * @param <V> the type of the value
     * @param <E> the type of the exception
     * @param value the value
     * @return the promise
     */
    public static <V, E extends Exception> Promise<V, E> newResultPromise(final V value) {
        return new Completed<>(value, null);
    }

    /**
     * Makes a promise that holds an exception.
     *
     * @param <V> the type of the value
     * @param <E> the type of the exception
     * @param exception the exception
     * @return the promise
     */
    public static <V, E extends Exception> Promise<V, E> newExceptionPromise(final E exception) {
        return new Completed<>(null, exception);
    }

    private static final class Completed<V, E extends Exception> implements Promise<V, E> {
        private final V value;
        private final E exception;

        private Completed(final V value, final E exception) {
            this.value = value;
            this.exception = exception;
        }

        @Override
        public V getOrThrow() throws E {
            if (exception != null) {
                throw exception;
            }
            return value;
        }

        @Override
        public Promise<V, E> thenOnResult(final Consumer<? super V> onResult) {
            if (exception == null) {
                onResult.accept(value);
            }
            return this;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <VOUT, EOUT extends Exception> Promise<VOUT, EOUT> then(
                final Function<? super V, VOUT, EOUT> onResult,
                final Function<? super E, VOUT, EOUT> onException) {
            try {
                return newResultPromise(exception == null
                        ? onResult.apply(value) : onException.apply(exception));
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                // The functions throw nothing checked but EOUT.
                return newExceptionPromise((EOUT) e);
            }
        }
    }
}
