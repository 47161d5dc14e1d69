/*
 * Checks that ChfHttpTransport carries a Google HTTP client request to a Handler as a Request, and
 * carries the Handler's Response back as the client's HttpResponse. The handler lambda records the
 * request it gets and answers with a fixed 201 response, while the context supplier counts its
 * calls. The asserts compare what the handler saw (method, URI, headers, body) with what was sent,
 * then what the client read back with what was answered. A second request then shows that the
 * supplier runs once for each executed request.
 */
package org.braledex.secrets.gcpkms;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;

import java.net.URI;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.services.context.RootContext;
import org.braledex.util.promise.Promises;
import org.junit.jupiter.api.Test;

class ChfHttpTransportTest {
    @Test
    void requestsAndResponsesPassThroughTheHandler() throws Exception {
        final AtomicReference<Request> received = new AtomicReference<>();
        final AtomicInteger contexts = new AtomicInteger();
        // The first argument is the Handler: it stores the request so the asserts below can read
        // it after execute returns.
        final HttpRequestFactory factory = new ChfHttpTransport((context, request) -> {
            received.set(request);
            final Response response = new Response(new Status(201, "Created"));
            response.getHeaders().add("X-Multi", "one");
            response.getHeaders().add("x-multi", "two");
            response.getHeaders().add("Content-Type", "text/plain");
            response.setEntity("reply".getBytes(UTF_8));
            return Promises.newResultPromise(response);
        }, () -> {
            contexts.incrementAndGet();
            return new RootContext();
        }).createRequestFactory();

        final HttpRequest request = factory.buildPostRequest(new GenericUrl("https://kms.example/v1?q=1"),
                new ByteArrayContent("application/json", "{}".getBytes(UTF_8)));
        request.getHeaders().set("X-Request", "value");
        final HttpResponse response = request.execute();

        final Request sent = received.get();
        assertEquals("POST", sent.getMethod());
        assertEquals(URI.create("https://kms.example/v1?q=1"), sent.getUri());
        // The header is read back as lowercase x-request though it was set as X-Request, so this
        // holds only if the name is matched regardless of case.
        assertEquals(List.of("value"), sent.getHeaders().asMapOfHeaders().get("x-request").getValues());
        assertEquals(List.of("application/json"),
                sent.getHeaders().asMapOfHeaders().get("Content-Type").getValues());
        // Content-Length 2 is the byte count of the "{}" body, which the test never sets itself.
        assertEquals(List.of("2"), sent.getHeaders().asMapOfHeaders().get("Content-Length").getValues());
        assertArrayEquals("{}".getBytes(UTF_8), sent.getEntity().getBytes());

        assertEquals(201, response.getStatusCode());
        assertEquals("Created", response.getStatusMessage());
        assertEquals(List.of("one", "two"), response.getHeaders().getHeaderStringValues("X-Multi"));
        assertEquals("text/plain", response.getContentType());
        assertEquals("reply", response.parseAsString());

        // A second request, disconnected at once, brings the supplier count to 2, one context for
        // each executed request.
        factory.buildGetRequest(new GenericUrl("https://kms.example/")).execute().disconnect();
        assertEquals(2, contexts.get());
    }
}
