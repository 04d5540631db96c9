/*
 * Tests HttpHandle against an embedded HttpServer, with the test class itself implementing both
 * callback interfaces and recording each callback as a string in calls. The handler records the
 * method, signals arrived, waits on gate, replies 201 with an Etag header and a declared length
 * increased by missing, then signals served. Tests change body, missing and gate before starting a
 * request to shape the response, then idle the main looper until a final callback is recorded.
 */
package com.brinedor.autowakeup.http;

import static com.brinedor.autowakeup.http.HttpHandle.HttpType.GET;
import static com.brinedor.autowakeup.http.HttpHandle.HttpType.POST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import com.brinedor.superflashlight.AndroidHost;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpHandleTest implements HttpByteResponse, HttpJsonResponse {
    private HttpServer server;
    private String url;
    /**
     * It is volatile because the server thread reads it while the test thread may have just
     * written it.
     */
    private volatile String body = "{\"name\":\"light\"}";
    private volatile String method;
    /** Bytes the server declares but never sends. */
    private volatile int missing = 0;
    /**
     * A count of zero makes await return at once; a test replaces it with a count of one to hold
     * the response back.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    /**
     * arrived is released when a request reaches the handler, and served after the response has
     * been closed.
     */
    private final Semaphore arrived = new Semaphore(0);
    private final Semaphore served = new Semaphore(0);
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            arrived.release();
            try {
                // The wait is capped at two seconds, so a held request still gets answered if the
                // gate is never opened.
                gate.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes("UTF-8");
            exchange.getResponseHeaders().add("Etag", "v1");
            // The declared length is larger than the bytes written by missing; with missing = 10
            // the client receives 10 bytes fewer than Content-Length announces.
            exchange.sendResponseHeaders(201, bytes.length + missing);
            exchange.getResponseBody().write(bytes);
            exchange.close();
            served.release();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/x";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Override
    public void onStart() {
        calls.add("start");
    }

    @Override
    public void onProgress(long received, long contentLength) {
        calls.add("progress " + received + "/" + contentLength);
    }

    @Override
    public void onSuccess(int statusCode, byte[] responseBody) {
        calls.add(statusCode + " " + new String(responseBody));
    }

    @Override
    public void onSuccess(int statusCode, JSONObject response) {
        calls.add(statusCode + " " + response.optString("name"));
    }

    @Override
    public void onFailure(int statusCode, String message) {
        calls.add("failure");
    }

    private HttpHandle start(String to, HttpHandle.HttpType type, boolean json) {
        // The casts pick the constructor overload, since this class implements both response
        // interfaces.
        HttpHandle handle = json ? new HttpHandle(RuntimeEnvironment.getApplication(), to, type, (HttpJsonResponse) this)
                : new HttpHandle(RuntimeEnvironment.getApplication(), to, type, (HttpByteResponse) this);
        handle.asyncExecute();
        return handle;
    }

    /** Idles the main looper, where the worker thread posts the callbacks, until a last one came. */
    private void awaitEnd(final int count) throws Exception {
        // A last call counts as final when it is neither start nor progress, so it is a success or
        // a failure; count is the minimum number of calls expected in total.
        new AndroidHost().waitFor(() -> calls.size() >= count && !calls.get(calls.size() - 1).matches("start|progress.*"));
    }

    @Test
    public void getDeliversStartProgressBodyAndHeaders() throws Exception {
        HttpHandle handle = start(url, GET, false);
        awaitEnd(3);

        // The body is ASCII, so its length equals its byte count: for {"name":"light"} that is 16,
        // so the last progress must read 16/16.
        int n = body.length();
        assertEquals("start", calls.get(0));
        // Only the second-to-last call is checked, since the number of progress calls before it
        // may vary.
        assertEquals("progress " + n + "/" + n, calls.get(calls.size() - 2));
        assertEquals("201 " + body, calls.get(calls.size() - 1));
        assertEquals("v1", handle.getHeaders().get("Etag"));
    }

    @Test
    public void postDeliversParsedJson() throws Exception {
        start(url, POST, true);
        awaitEnd(1);
        assertEquals("POST", method);
        // The JSON callback has no start or progress methods, so the only entry is the status and
        // the parsed name.
        assertEquals("[201 light]", calls.toString());
    }

    @Test
    public void nonJsonBodyAndUnreachableAddressFail() throws Exception {
        body = "<html>";
        start(url, GET, true);
        awaitEnd(1);
        start(url, POST, true);
        awaitEnd(2);
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        start("http://127.0.0.1:" + closed.getLocalPort() + "/x", GET, false);
        awaitEnd(4);
        // The two unparsable bodies each fail without a start, while the byte callback for the
        // unreachable port reports start and then failure; the counts 1, 2 and 4 accumulate across
        // the three requests.
        assertEquals("[failure, failure, start, failure]", calls.toString());
    }

    @Test
    public void bodyCutShortFails() throws Exception {
        missing = 10;
        start(url, GET, false);
        // Two calls are awaited because start comes before the failure.
        awaitEnd(2);
        assertEquals("failure", calls.get(calls.size() - 1));
    }

    @Test
    public void cancelDeliversNothingAfterIt() throws Exception {
        gate = new CountDownLatch(1);
        HttpHandle handle = start(url, GET, false);
        // Waiting until the request reaches the server makes the cancel happen while the request
        // is still in flight.
        assertTrue(arrived.tryAcquire(2, TimeUnit.SECONDS));
        handle.cancel(); // the request is in flight, its onStart queued
        gate.countDown();
        // Once served is released the response has been fully sent, so the loop gives any late
        // callbacks about 200 ms of looper idling to show up.
        assertTrue(served.tryAcquire(2, TimeUnit.SECONDS));
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Nothing may be recorded, not even the onStart that was already queued before the cancel.
        assertEquals("[]", calls.toString());
    }
}
