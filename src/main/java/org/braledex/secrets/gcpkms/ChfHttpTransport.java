/*
 * Adapts the Google HTTP client's transport so that its calls go through a CHF Handler.
 * buildRequest starts a CHF Request with the method and URI and takes a Context from the supplier
 * at that moment. Before sending, execute copies the client's content type, encoding and length
 * into headers and buffers the whole body. The response wraps the handler's promise without
 * waiting on it, and each response accessor except getStatusLine and disconnect blocks on that
 * promise. Response headers are flattened into name and value pairs on first use and cached.
 */
package org.braledex.secrets.gcpkms;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.util.StreamingContent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.braledex.http.Handler;
import org.braledex.http.header.ContentEncodingHeader;
import org.braledex.http.header.ContentLengthHeader;
import org.braledex.http.header.ContentTypeHeader;
import org.braledex.http.header.MalformedHeaderException;
import org.braledex.http.protocol.Header;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * An override of {@link HttpTransport} using the CHF {@link Handler}.
 */
public class ChfHttpTransport extends HttpTransport {
    private final Handler httpHandler;
    /**
     * Called once per buildRequest, so each request keeps the context that was current when it was
     * built, not when it is executed.
     */
    private final Supplier<Context> context;

    /**
     * Create a new <code>ChfHttpTransport</code>.
     *
     * @param httpHandler
     *            the HTTP handler to use
     * @param context
     *            the CHF context to use for HTTP calls
     */
    public ChfHttpTransport(Handler httpHandler, Supplier<Context> context) {
        this.httpHandler = httpHandler;
        this.context = context;
    }

    @Override
    protected LowLevelHttpRequest buildRequest(String method, String url) {
        Request request = new Request();
        request.setMethod(method);
        // URI.create throws IllegalArgumentException if the url string is not a valid URI.
        request.setUri(URI.create(url));
        return new ChfHttpRequest(request, httpHandler, context.get());
    }

    /**
     * Headers go straight onto the CHF Request as they are added, while the content fields are
     * read only in execute, so execute must come after the client has set both.
     */
    private static final class ChfHttpRequest extends LowLevelHttpRequest {
        private final Request request;
        private final Handler handler;
        private final Context context;

        private ChfHttpRequest(Request request, Handler handler, Context context) {
            this.request = request;
            this.handler = handler;
            this.context = context;
        }

        @Override
        public void addHeader(String name, String value) {
            request.getHeaders().add(name, value);
        }

        @Override
        public LowLevelHttpResponse execute() throws IOException {
            // Content headers are appended after any headers the client already added through
            // addHeader.
            String contentType = getContentType();
            if (contentType != null) {
                addHeader("Content-Type", contentType);
            }
            String contentEncoding = getContentEncoding();
            if (contentEncoding != null) {
                addHeader("Content-Encoding", contentEncoding);
            }
            long contentLength = getContentLength();
            // A negative length, such as -1 for unknown, adds no header, while a length of 0 is
            // sent as "0".
            if (contentLength >= 0) {
                addHeader("Content-Length", Long.toString(contentLength));
            }
            StreamingContent content = getStreamingContent();
            // Requests without a body (e.g. GET) have no streaming content
            if (content != null) {
                // The body is copied fully into memory before sending, so memory use grows with
                // the body size.
                try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    content.writeTo(out);
                    request.setEntity(out.toByteArray());
                }
            }

            // No wait happens here; the first response accessor that needs the result blocks on
            // this promise.
            Promise<Response, NeverThrowsException> promise = handler.handle(context, request);

            return new ChfHttpResponse(promise);
        }
    }

    /**
     * The status, headers and body all come from the single Response held by the promise.
     */
    private static final class ChfHttpResponse extends LowLevelHttpResponse {
        private final Promise<Response, NeverThrowsException> responsePromise;
        /**
         * Flattened header pairs, built lazily by getHeaders and then reused by the count, name
         * and value accessors.
         */
        private String[][] headers;

        private ChfHttpResponse(Promise<Response, NeverThrowsException> responsePromise) {
            this.responsePromise = responsePromise;
        }

        @Override
        public InputStream getContent() throws IOException {
            return getResponse().getEntity().getRawContentInputStream();
        }

        @Override
        public String getContentEncoding() throws IOException {
            return getResponse().getHeaders().getFirst(ContentEncodingHeader.class);
        }

        @Override
        public long getContentLength() throws IOException {
            try {
                // A missing or malformed header yields a length of 0
                return getResponse().getHeaders().get(ContentLengthHeader.class).getLength();
            } catch (MalformedHeaderException | NullPointerException e) {
                return 0;
            }
        }

        @Override
        public String getContentType() throws IOException {
            return getResponse().getHeaders().getFirst(ContentTypeHeader.class);
        }

        @Override
        public String getStatusLine() {
            // There's no equivalent of this method on the CHF Http object model.
            return null;
        }

        @Override
        public int getStatusCode() throws IOException {
            return getResponse().getStatus().getCode();
        }

        @Override
        public String getReasonPhrase() throws IOException {
            return getResponse().getStatus().getReasonPhrase();
        }

        @Override
        public int getHeaderCount() throws IOException {
            return getHeaders().length;
        }

        @Override
        public String getHeaderName(int index) throws IOException {
            // An index outside zero to getHeaderCount() minus one throws
            // ArrayIndexOutOfBoundsException.
            return getHeaders()[index][0];
        }

        @Override
        public String getHeaderValue(int index) throws IOException {
            return getHeaders()[index][1];
        }

        @Override
        public void disconnect() {
            // Does not block: the close runs when the promise yields a response, or at once if it
            // already has one.
            responsePromise.thenOnResult(response -> response.close());
        }

        /**
         * Blocks until the handler completes the promise.
         */
        private Response getResponse() throws IOException {
            try {
                return responsePromise.getOrThrow();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching cleared, so callers further up still
                // see it, then reports the interrupt through IOException because the overridden
                // methods declare only that.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while waiting for HTTP response");
            }
        }

        private String[][] getHeaders() throws IOException {
            if (headers == null) {
                Map<String, Header> headers = getResponse().getHeaders().asMapOfHeaders();
                // Capacity is a guess of two values per header name; the list grows if there are
                // more.
                List<String[]> headerList = new ArrayList<>(headers.size() * 2);
                for (Map.Entry<String, Header> header : headers.entrySet()) {
                    // Each value of a multi-valued header becomes its own pair, so two Set-Cookie
                    // values give two entries with the same name, and the index used by
                    // getHeaderName and getHeaderValue counts these pairs.
                    for (String value : header.getValue().getValues()) {
                        headerList.add(new String[] {
                            header.getKey(), value
                        });
                    }
                }
                this.headers = headerList.toArray(new String[headerList.size()][]);
            }
            return headers;
        }
    }
}
