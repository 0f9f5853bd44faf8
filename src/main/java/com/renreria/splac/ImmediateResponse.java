/*
 * Unchecked exception carrying a finished Response, which DefaultHttpServlet sends in place of the
 * normal result.
 */
package com.renreria.splac;

import org.jetbrains.annotations.NotNull;

public class ImmediateResponse extends RuntimeException {
    @NotNull
    private final Response response;

    public ImmediateResponse(@NotNull Response response) {
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }
}
