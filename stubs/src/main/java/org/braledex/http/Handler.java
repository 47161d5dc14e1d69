/*
 * Stand-in for the maker's framework type of the same name, which no registry serves: only the
 * members that this project calls.
 */
package org.braledex.http;

import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * Handles an HTTP request.
 */
@FunctionalInterface
public interface Handler {
    /**
     * Handles a request.
     *
     * @param context the context of the request
     * @param request the request
     * @return a promise of the response
     */
    Promise<Response, NeverThrowsException> handle(Context context, Request request);
}
