/*
 * Starts one WebApplication on a free local port for the whole class and posts JSON to a single
 * controller. The request's mode picks the outcome: a normal answer, a synchronous throw, a failed
 * future, a future that never completes, or an ImmediateResponse from prepareRequest. Each test
 * then checks the code, id and data written back, along with headers and timing. The registry and
 * cached executor are static so the controller built in start shares them, and the executor is
 * shut down only after the application stops.
 */
package com.renreria.splac;

import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DefaultHttpServletTest {
    private static final MetricRegistry REGISTRY = new MetricRegistry();
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private static WebApplication application;
    private static int port;

    /**
     * Gson fills mode and text by field name, and either stays null when the JSON omits it.
     */
    public static class TestRequest extends Request {
        String mode;
        String text;
    }

    /**
     * Answers with the request's text, or fails in the way its mode names.
     */
    @Path("/test")
    public static class TestController extends DefaultHttpServlet<TestRequest, String> {
        TestController() {
            // The 500 is the time limit that the timeout test expects as a lower bound on
            // executionTime.
            super(500, EXECUTOR, REGISTRY::timer, new DefaultJsonSerializer(), TestRequest.class);
        }

        @Override
        protected void prepareRequest(@NotNull TestRequest request) throws ImmediateResponse {
            if ("immediate".equals(request.mode)) {
                // The response carries its own id, distinct from the request's, so the test can
                // tell that this object was sent unchanged.
                throw new ImmediateResponse(new Response<>("held", StatusCode.UNKNOWN_STOCK));
            }
        }

        @Override
        protected ListenableFuture<Response<String>> execute(TestRequest request) throws Exception {
            // String.valueOf turns a null mode into the text null, so a request without mode
            // reaches the default branch instead of a NullPointerException from switching on null.
            switch (String.valueOf(request.mode)) {
                case "throw":
                    throw new IllegalStateException("broken");
                case "gson":
                    return Futures.immediateFailedFuture(new JsonSyntaxException("broken"));
                case "fail":
                    return Futures.immediateFailedFuture(new IllegalStateException("broken"));
                case "hang":
                    // Never completed, so only the servlet's time limit can end this request.
                    return SettableFuture.create();
                default:
                    // Runs on the executor given to the constructor and echoes text under the
                    // request's own id.
                    return MoreExecutors.listeningDecorator(getExecutorService()).submit(() -> {
                        Response<String> response = new Response<>(request.getId());
                        response.setData(request.text);
                        return response;
                    });
            }
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        port = Http.freePort();
        application = new WebApplication(Collections.singletonList(new TestController()), Http.HOST, port, REGISTRY::timer);
        application.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        application.stop();
        EXECUTOR.shutdownNow();
    }

    private static JsonObject call(String json) throws Exception {
        return Http.call(port, "/test", json);
    }

    @Test
    public void writesTheResponseAsJson() throws Exception {
        // In UTF-8 the é takes two bytes, so the body is one byte longer than its character count;
        // the Content-Length check below compares bytes and would fail if the server counted
        // characters.
        String response = Http.post(port, "/test", "{\"id\":\"r1\",\"text\":\"café\"}");
        JsonObject body = Http.body(response);

        assertEquals(200, Http.status(response));
        assertEquals("r1", body.get("id").getAsString());
        assertEquals("OK", body.get("code").getAsString());
        assertEquals("café", body.get("data").getAsString());
        assertTrue(body.get("executionTime").getAsLong() >= 0);
        assertEquals("application/json;charset=utf-8", Http.header(response, "Content-Type").toLowerCase());
        assertEquals(Http.text(response).getBytes(StandardCharsets.UTF_8).length,
                Integer.parseInt(Http.header(response, "Content-Length")));
    }

    @Test
    public void unreadableOrFailingRequestsGiveErrorsWithoutId() throws Exception {
        // The object is cut off after the first member, so it cannot be parsed, and the error is
        // expected to carry no id because no request was ever built.
        JsonObject malformed = call("{\"id\":\"e1\",");
        assertEquals("ERROR", malformed.get("code").getAsString());
        assertFalse(malformed.has("id"));

        JsonObject thrown = call("{\"id\":\"e2\",\"mode\":\"throw\"}");
        assertEquals("ERROR", thrown.get("code").getAsString());
        assertFalse(thrown.has("id"));

        // Declares 100 bytes but sends fewer and then closes the sending side, so the server hits
        // end of stream before the body is complete.
        JsonObject truncated = Http.body(Http.exchange(port, "POST /test HTTP/1.1\r\nContent-Type: application/json\r\n"
                + "Content-Length: 100\r\n", "{\"id\":\"e3\""));
        assertEquals("CANT_READ_REQUEST_ERROR", truncated.get("code").getAsString());
        assertFalse(truncated.has("id"));
    }

    @Test
    public void failedFuturesKeepTheId() throws Exception {
        // A JsonSyntaxException in a failed future is expected as SERIALIZATION_ERROR, and the id
        // survives because parsing the request had already succeeded.
        JsonObject serialization = call("{\"id\":\"f1\",\"mode\":\"gson\"}");
        assertEquals("SERIALIZATION_ERROR", serialization.get("code").getAsString());
        assertEquals("f1", serialization.get("id").getAsString());

        JsonObject other = call("{\"id\":\"f2\",\"mode\":\"fail\"}");
        assertEquals("ERROR", other.get("code").getAsString());
        assertEquals("f2", other.get("id").getAsString());
    }

    @Test
    public void noOutcomeWithinTheMaxExecutionTimeIsATimeout() throws Exception {
        JsonObject body = call("{\"id\":\"t1\",\"mode\":\"hang\"}");

        assertEquals("TIMEOUT_ERROR", body.get("code").getAsString());
        // The hanging future is expected to run until the 500 limit before the timeout answer is
        // written.
        assertTrue(body.get("executionTime").getAsLong() >= 500);
    }

    @Test
    public void immediateResponseIsSentAsItIs() throws Exception {
        JsonObject body = call("{\"id\":\"i1\",\"mode\":\"immediate\"}");

        assertEquals("held", body.get("id").getAsString());
        assertEquals("UNKNOWN_STOCK", body.get("code").getAsString());
    }
}
