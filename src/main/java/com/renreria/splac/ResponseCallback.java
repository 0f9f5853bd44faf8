/*
 * Completes a suspended request when its execute future finishes: each outcome stores a Response
 * under the continuation's response attribute and resumes, so DefaultHttpServlet.onResume writes
 * it.
 */
package com.renreria.splac;

import com.google.common.util.concurrent.FutureCallback;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import org.eclipse.jetty.continuation.Continuation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseCallback<O> implements FutureCallback<Response<O>> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ResponseCallback.class);

    private final Continuation continuation;
    private final Request request;

    public ResponseCallback(Request request, Continuation continuation) {
        this.request = request;
        this.continuation = continuation;
    }

    @Override
    public void onSuccess(Response<O> result) {
        // A null result is stored as it is, and onResume then reports it as TIMEOUT_ERROR.
        continuation.setAttribute(DefaultHttpServlet.CONTINUATION_ATTRIBUTE_RESPONSE, result);
        continuation.resume();
    }

    @Override
    public void onFailure(Throwable t) {
        LOGGER.warn("Cant execute request");

        // Gson read or syntax failures map to SERIALIZATION_ERROR and anything else to ERROR; both
        // keep the request id so the client can match the reply.
        if (t instanceof JsonIOException || t instanceof JsonSyntaxException) {
            Response<O> response = new Response<>(request.getId());
            response.setCode(StatusCode.SERIALIZATION_ERROR);
            continuation.setAttribute(DefaultHttpServlet.CONTINUATION_ATTRIBUTE_RESPONSE, response);
            continuation.resume();
        } else {
            Response<O> response = new Response<>(request.getId());
            response.setCode(StatusCode.ERROR);
            continuation.setAttribute(DefaultHttpServlet.CONTINUATION_ATTRIBUTE_RESPONSE, response);
            continuation.resume();
        }
    }
}
