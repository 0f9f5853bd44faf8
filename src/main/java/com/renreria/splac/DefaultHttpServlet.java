/*
 * Turns a JSON POST body into a request object, runs it asynchronously and writes a JSON response,
 * holding the request open with a Jetty continuation instead of a thread. The first dispatch
 * (onNewRequest) starts a timer, suspends with a timeout, parses the body and passes it through
 * prepareRequest and execute. Every outcome stores a Response under the response attribute and
 * resumes, from the future's callback or from an error branch. The next dispatch (onResume) reads
 * that state back, substitutes a timeout response if none was stored, stamps the execution time
 * and writes the bytes.
 */
package com.renreria.splac;

import com.codahale.metrics.Timer;
import com.google.common.io.CharStreams;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.continuation.Continuation;
import org.eclipse.jetty.continuation.ContinuationSupport;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DefaultHttpServlet<Input extends Request, Output> extends HttpServlet {

    /**
     * These keys carry state from the first dispatch to the resumed or timed-out one, and
     * ResponseCallback writes the response key, so all of them must stay in step.
     */
    public static final String CONTINUATION_ATTRIBUTE_TIMER = "timer";
    public static final String CONTINUATION_ATTRIBUTE_START_TIME = "startTime";
    public static final String CONTINUATION_ATTRIBUTE_REQUEST = "request";
    public static final String CONTINUATION_ATTRIBUTE_RESPONSE = "response";

    protected static final int MAX_EXECUTION_TIME = 5000;


    private final MetricsFactory metricsFactory;
    /**
     * This is the number of milliseconds the continuation stays suspended before Jetty
     * redispatches it without a response, which onResume reports as TIMEOUT_ERROR.
     */
    private final long maxExecutionTime;

    @NotNull
    private final ExecutorService executorService;
    private final Class<Input> requestClassType;
    private final Serializer serializer;
    /**
     * Set when a request is accepted and removed when that first dispatch ends, on the thread
     * that set it: a resume or a timeout may be dispatched on another thread.
     */
    protected ThreadLocal<HttpServletRequest> httpRequest = new ThreadLocal<>();


    public DefaultHttpServlet(MetricsFactory metricsFactory,
                              @NotNull ExecutorService executorService,
                              Serializer serializer,
                              Class<Input> requestClassType) {

        this.serializer = serializer;
        this.maxExecutionTime = MAX_EXECUTION_TIME;
        this.metricsFactory = metricsFactory;
        this.executorService = executorService;
        this.requestClassType = requestClassType;
    }

    public DefaultHttpServlet(long maxExecutionTime,
                              @NotNull ExecutorService executorService,
                              MetricsFactory metricsFactory, Serializer serializer,

                              Class<Input> requestClassType) {
        this.maxExecutionTime = maxExecutionTime;
        this.executorService = executorService;
        this.metricsFactory = metricsFactory;

        this.serializer = serializer;
        this.requestClassType = requestClassType;
    }

    @NotNull
    protected ExecutorService getExecutorService() {
        return executorService;
    }


    protected Logger getLogger() {
        return LoggerFactory.getLogger(getClass());
    }

    /**
     * This hook runs on the parsed request before execute; throwing ImmediateResponse skips
     * execute and sends that response instead.
     */
    protected void prepareRequest(@NotNull Input request) throws ImmediateResponse {
    }

    protected void afterExecute(@NotNull Response<Output> response) throws ImmediateResponse {

    }

    /**
     * The response is sent when whichever comes first resumes the continuation: completion of this
     * future or the timeout.
     */
    protected abstract ListenableFuture<Response<Output>> execute(Input request) throws Exception;

    @Override
    protected void doPost(HttpServletRequest httpRequest, HttpServletResponse resp) throws ServletException, IOException {

        Continuation continuation = ContinuationSupport.getContinuation(httpRequest);

        // isInitial is true only on the first dispatch; a resume or a timeout comes back through
        // the else branch.
        if (continuation.isInitial()) {
            onNewRequest(httpRequest, continuation);
        } else {
            onResume(resp, continuation);
        }

    }

    /**
     * Handle new request
     *
     * @param httpRequest  - request instance
     * @param continuation - continuation instance
     */
    private void onNewRequest(HttpServletRequest httpRequest, Continuation continuation) {

        // The timer and start time are stored before suspending, so onResume finds them no matter
        // which path resumes the request.
        continuation.setAttribute(CONTINUATION_ATTRIBUTE_TIMER, metricsFactory.getTimer(MetricsType.HTTP_PROCESS).time());
        continuation.setAttribute(CONTINUATION_ATTRIBUTE_START_TIME, System.currentTimeMillis());
        continuation.setTimeout(maxExecutionTime);
        // Suspending before any work keeps a resume that happens at once, from the callback or a
        // catch block below, valid.
        continuation.suspend();

        this.httpRequest.set(httpRequest);

        try {
            // The raw body is kept as well, for the debug log written in onResume.
            String jsonRequest = CharStreams.toString(httpRequest.getReader());
            continuation.setAttribute(CONTINUATION_ATTRIBUTE_REQUEST, jsonRequest);
            Input request = DefaultJsonSerializer.fromJson(jsonRequest, requestClassType);

            prepareRequest(request);

            ListenableFuture<Response<Output>> executeFuture = execute(request);
            Futures.addCallback(executeFuture, new ResponseCallback<>(request, continuation));
        } catch (ImmediateResponse immediateResponse) {
            // ImmediateResponse is a RuntimeException, so it must be caught before Exception to
            // keep its own status code.
            continuation.setAttribute(CONTINUATION_ATTRIBUTE_RESPONSE, immediateResponse.getResponse());
            continuation.resume();
        } catch (IOException e) {
            getLogger().warn("Cant execute request: {}", e);

            // The id is null because the request may never have been parsed.
            Response<Output> response = new Response<>(null);
            response.setCode(StatusCode.CANT_READ_REQUEST_ERROR);
            continuation.setAttribute(CONTINUATION_ATTRIBUTE_RESPONSE, response);
            continuation.resume();
        } catch (Exception e) {
            getLogger().warn("Cant execute request: {}", e);

            // Any other failure gives ERROR, including a JSON parse error or an exception thrown
            // directly by execute.
            Response<Output> response = new Response<>(null);
            response.setCode(StatusCode.ERROR);
            continuation.setAttribute(CONTINUATION_ATTRIBUTE_RESPONSE, response);
            continuation.resume();
        } finally {
            // The value is cleared on every exit so a pooled thread does not keep this request.
            this.httpRequest.remove();
        }
    }

    /**
     * Handle when continuation resumed and write response in output stream
     *
     * @param resp         - response instance
     * @param continuation - continuation instance
     *
     * @throws IOException - on output stream io error
     */
    private void onResume(HttpServletResponse resp, Continuation continuation) throws IOException {
        // This is null when the timeout fired first, or when the future succeeded with a null
        // result.
        Response<Output> response = (Response<Output>) continuation.getAttribute(CONTINUATION_ATTRIBUTE_RESPONSE);
        Timer.Context timer = (Timer.Context) continuation.getAttribute(CONTINUATION_ATTRIBUTE_TIMER);
        timer.stop();

        long startTime = (long) continuation.getAttribute(CONTINUATION_ATTRIBUTE_START_TIME);

        if (response == null) {
            response = new Response<>(null);
            response.setCode(StatusCode.TIMEOUT_ERROR);
        }

        // For example, a start time of 1000 and a current time of 1250 give 250 ms, which spans
        // the whole asynchronous wait.
        response.setExecutionTime(System.currentTimeMillis() - startTime);

        String responseJson = DefaultJsonSerializer.toJson(response);

        resp.setContentType("application/json");
        resp.setCharacterEncoding("utf-8");

        // The length comes from the encoded bytes rather than the string, because multibyte
        // characters make the two differ.
        byte[] bytes = responseJson.getBytes("UTF-8");
        resp.setContentLength(bytes.length);

        resp.getOutputStream().write(bytes);

        getLogger().debug("Request: {} Response: {}", continuation.getAttribute(CONTINUATION_ATTRIBUTE_REQUEST), responseJson);

        // This hook runs after the body is written, so an ImmediateResponse thrown here cannot
        // change what was sent.
        afterExecute(response);

        this.httpRequest.remove();
    }

}
