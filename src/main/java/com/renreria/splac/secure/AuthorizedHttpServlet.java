/*
 * Adds authentication and scope checks to DefaultHttpServlet through its prepareRequest hook. Each
 * request's user and token go to UserService, and a user who is not found gets
 * AUTHENTICATION_ERROR. When the class carries Secured, the user must pass authorize for at least
 * one listed scope or gets AUTHORIZATION_ERROR. The accepted UserToken is kept in a thread local
 * that execute can read through getUserToken.
 */
package com.renreria.splac.secure;

import com.renreria.splac.DefaultHttpServlet;
import com.renreria.splac.ImmediateResponse;
import com.renreria.splac.MetricsFactory;
import com.renreria.splac.Response;
import com.renreria.splac.Serializer;
import com.renreria.splac.StatusCode;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;

public abstract class AuthorizedHttpServlet<InputRequest extends AuthorizedRequest, OutputType> extends DefaultHttpServlet<InputRequest, OutputType> {
    @NotNull
    private final UserService userService;

    /**
     * Set in prepareRequest and removed when that dispatch ends, on the thread that set it.
     */
    private final ThreadLocal<UserToken> userToken = new ThreadLocal<>();

    public AuthorizedHttpServlet(MetricsFactory metricsFactory,
                                 @NotNull ExecutorService executorService,
                                 @NotNull UserService userService,
                                 Serializer serializer, Class<InputRequest> requestClassType) {
        super(metricsFactory, executorService, serializer, requestClassType);
        this.userService = userService;
    }

    public AuthorizedHttpServlet(long maxExecutionTime,
                                 @NotNull ExecutorService executorService,
                                 @NotNull UserService userService,
                                 Serializer serializer, Class<InputRequest> requestClassType, MetricsFactory metricsFactory) {
        super(maxExecutionTime, executorService, metricsFactory, serializer, requestClassType);
        this.userService = userService;
    }

    /**
     * This holds a value only on the thread that ran prepareRequest, and only until that doPost
     * returns.
     */
    protected UserToken getUserToken() {
        return userToken.get();
    }

    @Override
    protected void prepareRequest(@NotNull InputRequest request) throws ImmediateResponse {
        try {
            UserToken user = authenticate(request);
            Secured annotation = getClass().getAnnotation(Secured.class);

            // An empty scope list leaves checkResult false, so a Secured annotation with no scopes
            // rejects every request.
            if (annotation != null && annotation.value() != null) {
                boolean checkResult = false;
                // The scopes are alternatives: the first one that authorize accepts ends the loop,
                // while InsufficientPrivileges moves on to the next.
                for (String scope : annotation.value()) {
                    try {
                        userService.authorize(user, scope);
                        checkResult = true;
                        break;
                    } catch (InsufficientPrivileges privileges) {
                        // not allowed for this scope, try the next one
                    }
                }

                if (!checkResult) {
                    throw new ImmediateResponse(new Response<>(request.getId(), StatusCode.AUTHORIZATION_ERROR));
                }
            }

            // The token is stored only after both checks pass, so a rejected request leaves no
            // token behind.
            userToken.set(user);

        } catch (UserNotFoundException e) {
            // This is thrown as an ImmediateResponse, so DefaultHttpServlet sends it with the
            // request id and never calls execute.
            throw new ImmediateResponse(new Response<>(request.getId(), StatusCode.AUTHENTICATION_ERROR));
        }
    }

    @Override
    protected void doPost(HttpServletRequest httpRequest, HttpServletResponse resp) throws ServletException, IOException {
        try {
            super.doPost(httpRequest, resp);
        } finally {
            // Clearing in finally stops the token from outliving this dispatch on a pooled thread,
            // whichever path the base class takes.
            this.userToken.remove();
        }
    }

    @Override
    protected void afterExecute(@NotNull Response response) throws ImmediateResponse {
        this.userToken.remove();
    }

    protected UserToken authenticate(InputRequest request) throws UserNotFoundException {
        UserToken user = this.userService.authenticate(request.getUser(), request.getToken());

        // A null return and a thrown UserNotFoundException both end as AUTHENTICATION_ERROR in
        // prepareRequest.
        if (user == null) {
            throw new UserNotFoundException(String.format("User %s not found", request.getUser()));
        }

        return user;
    }
}
