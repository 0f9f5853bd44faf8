/*
 * Starts a fresh WebApplication before every test with three controllers: one without @Path, one
 * at /ping and one with an empty path. It checks which paths answer, that CORS headers are added,
 * and that request and connection timers count. Each test gets a new MetricRegistry, so the counts
 * it sees come only from its own requests. The application is stopped after each test, including
 * the test that already stopped it itself.
 */
package com.renreria.splac;

import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.net.ConnectException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class WebApplicationTest {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private static MetricRegistry registry;

    private WebApplication application;
    private int port;

    /**
     * Not served: it has no @Path.
     */
    public static class PingController extends DefaultHttpServlet<Request, String> {
        PingController() {
            // Uses the constructor overload without a time limit; registry::timer is bound to
            // whichever registry is current when the controller is built.
            super(registry::timer, EXECUTOR, new DefaultJsonSerializer(), Request.class);
        }

        @Override
        protected ListenableFuture<Response<String>> execute(Request request) {
            Response<String> response = new Response<>(request.getId());
            response.setData("pong");
            return Futures.immediateFuture(response);
        }
    }

    @Path("/ping")
    public static class ServedController extends PingController {
    }

    @Path("")
    public static class EmptyPathController extends PingController {
    }

    @Before
    public void start() throws Exception {
        // Must come before the controllers are built, because a bound method reference evaluates
        // registry right away and would otherwise capture the previous test's registry, or throw
        // on null in the first test.
        registry = new MetricRegistry();
        port = Http.freePort();
        application = new WebApplication(Arrays.asList(new PingController(), new ServedController(), new EmptyPathController()),
                Http.HOST, port, registry::timer);
        application.start();
    }

    @After
    public void stop() throws Exception {
        application.stop();
    }

    @Test
    public void servesControllersAtTheirPathUntilStopped() throws Exception {
        assertEquals("pong", Http.call(port, "/ping", "{\"id\":\"p1\"}").get("data").getAsString());
        // Only a non-200 status is expected at the root, so the empty-path controller is not
        // treated as serving /.
        assertNotEquals(200, Http.status(Http.post(port, "/", "{\"id\":\"p2\"}")));

        // After stop the port no longer accepts connections, so the post below is expected to fail
        // with ConnectException.
        application.stop();
        try {
            Http.post(port, "/ping", "{\"id\":\"p3\"}");
            fail("still serving after stop");
        } catch (ConnectException expected) {
            // stopped
        }
    }

    @Test
    public void corsHeadersOnEveryPath() throws Exception {
        // A simple cross-origin POST is expected to have its Origin echoed back in
        // Access-Control-Allow-Origin.
        String post = Http.exchange(port, "POST /ping HTTP/1.1\r\nOrigin: http://example.test\r\n"
                + "Content-Type: application/json\r\nContent-Length: 2\r\n", "{}");
        assertEquals("http://example.test", Http.header(post, "Access-Control-Allow-Origin"));

        // A preflight sends no body and no Content-Length; the allowed methods and headers are
        // expected to include what it asked for.
        String preflight = Http.exchange(port, "OPTIONS /ping HTTP/1.1\r\nOrigin: http://example.test\r\n"
                + "Access-Control-Request-Method: POST\r\nAccess-Control-Request-Headers: Content-Type\r\n", "");
        assertTrue(Http.header(preflight, "Access-Control-Allow-Methods").contains("POST"));
        assertTrue(Http.header(preflight, "Access-Control-Allow-Headers").contains("Content-Type"));
    }

    @Test
    public void timesRequestsAndConnections() throws Exception {
        Http.post(port, "/ping", "{\"id\":\"m1\"}");
        // One POST gives exactly one HTTP_PROCESS timing, because the registry is new for this
        // test.
        assertEquals(1, registry.timer("HTTP_PROCESS").getCount());

        // The connection timer stops when the server side closes, just after the response.
        for (int i = 0; i < 50 && registry.timer("HTTP_CONNECTION").getCount() == 0; i++) {
            // The loop polls at most 50 times 20 ms, about one second, for the connection to close
            // on the server side.
            Thread.sleep(20);
        }
        assertEquals(1, registry.timer("HTTP_CONNECTION").getCount());
    }
}
