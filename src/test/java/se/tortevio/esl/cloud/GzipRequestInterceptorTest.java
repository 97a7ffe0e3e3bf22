/*
 * Drives GzipRequestInterceptor through a reflective Interceptor.Chain proxy that hands out one
 * request and records the request passed to proceed. The test then checks that forwarded request:
 * the gzip header is set, the content type is kept, and the body inflates back to the original
 * JSON. It also checks that a request already encoded, or one without a body, is forwarded as the
 * very same object.
 */
package se.tortevio.esl.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.GzipSource;
import okio.Okio;

import org.junit.Test;

public class GzipRequestInterceptorTest {

    /**
     * Holds the request from the latest proceed call, and each intercept overwrites it, so a check
     * must read it right after the call it concerns.
     */
    private final AtomicReference<Request> proceeded = new AtomicReference<>();

    private Interceptor.Chain chain(Request request) {
        // Every Chain method other than request and proceed returns null, so the interceptor can
        // only rely on those two.
        return (Interceptor.Chain) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { Interceptor.Chain.class }, (p, m, a) -> {
                    if ("request".equals(m.getName())) {
                        return request;
                    }
                    if ("proceed".equals(m.getName())) {
                        proceeded.set((Request) a[0]);
                    }
                    return null;
                });
    }

    @Test
    public void bodyIsSentGzippedOnceAndMarked() throws Exception {
        String json = "{\"labelTimelines\":[]}";
        Request request = new Request.Builder().url("http://localhost/api")
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build();

        new GzipRequestInterceptor().intercept(chain(request));

        Request sent = proceeded.get();
        assertEquals("gzip", sent.header("Content-Encoding"));
        assertEquals(request.body().contentType(), sent.body().contentType());
        Buffer compressed = new Buffer();
        // Writing the body into a buffer gives the compressed bytes, and GzipSource inflates them
        // so the text can be compared with the original.
        sent.body().writeTo(compressed);
        assertEquals(json, Okio.buffer(new GzipSource(compressed)).readString(StandardCharsets.UTF_8));

        // An already encoded request, and one without a body, go on unchanged.
        Request encoded = sent.newBuilder().build();
        new GzipRequestInterceptor().intercept(chain(encoded));
        assertSame(encoded, proceeded.get());
        Request get = new Request.Builder().url("http://localhost/api").build();
        new GzipRequestInterceptor().intercept(chain(get));
        assertSame(get, proceeded.get());
    }
}
