/*
 * Serves three controllers that share one handler, which answers with the authenticated user's
 * name: one without @Secured, one secured by two scopes and one secured with none. A stub
 * UserService grants a fixed scope per user and returns a null token for one name. The tests check
 * that authentication failures and missing scopes give their error codes, keep the request id and
 * leave data out, and that successful calls reach execute.
 */
package com.renreria.splac.secure;

import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.JsonObject;
import com.renreria.splac.DefaultJsonSerializer;
import com.renreria.splac.Http;
import com.renreria.splac.Path;
import com.renreria.splac.Response;
import com.renreria.splac.WebApplication;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class AuthorizedHttpServletTest {
    private static final MetricRegistry REGISTRY = new MetricRegistry();
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private static WebApplication application;
    private static int port;

    static class User implements UserToken {
        final String name;
        final List<String> scopes;

        User(String name, String... scopes) {
            this.name = name;
            this.scopes = Arrays.asList(scopes);
        }
    }

    /**
     * alice and bob with the key "name-key"; ghost authenticates to a null token.
     */
    private static final UserService USERS = new UserService() {
        // Accepts a user only when the token equals the user name followed by -key; alice is given
        // the read scope and any other valid user the news scope.
        @Override
        public UserToken authenticate(String user, String token) throws UserNotFoundException {
            // Checked before the key, so this name yields a null token whatever key is sent.
            if ("ghost".equals(user)) {
                return null;
            }
            if (!(user + "-key").equals(token)) {
                throw new UserNotFoundException(user);
            }
            return "alice".equals(user) ? new User(user, "read") : new User(user, "news");
        }

        @Override
        public void authorize(UserToken user, String scope) throws InsufficientPrivileges {
            // The cast holds because authenticate only returns User objects or null, and the null
            // case is expected to stop at authentication.
            if (!((User) user).scopes.contains(scope)) {
                throw new InsufficientPrivileges();
            }
        }
    };

    /**
     * Answers with the name of the authenticated user.
     */
    @Path("/open")
    public static class OpenController extends AuthorizedHttpServlet<AuthorizedRequest, String> {
        OpenController() {
            super(REGISTRY::timer, EXECUTOR, USERS, new DefaultJsonSerializer(), AuthorizedRequest.class);
        }

        @Override
        protected ListenableFuture<Response<String>> execute(AuthorizedRequest request) {
            Response<String> response = new Response<>(request.getId());
            // getUserToken returns the token from authenticate, so data is the caller's own name,
            // for example alice.
            response.setData(((User) getUserToken()).name);
            return Futures.immediateFuture(response);
        }
    }

    /**
     * Either listed scope is enough: the read scope passes here, while a user holding only news is
     * expected to get AUTHORIZATION_ERROR.
     */
    @Path("/either")
    @Secured({"admin", "read"})
    public static class EitherScopeController extends OpenController {
    }

    /**
     * With no scope listed, even an authenticated user is expected to be refused.
     */
    @Path("/closed")
    @Secured
    public static class ClosedController extends OpenController {
    }

    @BeforeClass
    public static void start() throws Exception {
        port = Http.freePort();
        application = new WebApplication(Arrays.asList(new OpenController(), new EitherScopeController(), new ClosedController()),
                Http.HOST, port, REGISTRY::timer);
        application.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        application.stop();
        EXECUTOR.shutdownNow();
    }

    private static JsonObject call(String path, String user, String token) throws Exception {
        // Inserts user and token into the JSON without escaping, so it suits only these plain
        // fixture values; the id becomes the user name plus -1, for example bob-1.
        return Http.call(port, path, "{\"id\":\"" + user + "-1\",\"user\":\"" + user + "\",\"token\":\"" + token + "\"}");
    }

    private static void assertAnswer(JsonObject body, String code, String data) {
        assertEquals(code, body.get("code").getAsString());
        // A missing data member reads as null, so passing null checks that the error answer
        // carries no data.
        assertEquals(data, body.has("data") ? body.get("data").getAsString() : null);
    }

    @Test
    public void authenticatedUserReachesExecute() throws Exception {
        JsonObject body = call("/open", "alice", "alice-key");

        assertEquals("alice-1", body.get("id").getAsString());
        assertAnswer(body, "OK", "alice");
    }

    @Test
    public void wrongKeyOrNullTokenIsAnAuthenticationError() throws Exception {
        // Sending another user's key fails authentication, yet the request id is still expected
        // back.
        JsonObject wrongKey = call("/open", "alice", "bob-key");
        assertEquals("alice-1", wrongKey.get("id").getAsString());
        assertAnswer(wrongKey, "AUTHENTICATION_ERROR", null);

        assertAnswer(call("/open", "ghost", "ghost-key"), "AUTHENTICATION_ERROR", null);
    }

    @Test
    public void oneListedScopeIsEnoughAndEmptySecuredRejectsAll() throws Exception {
        assertAnswer(call("/either", "alice", "alice-key"), "OK", "alice");

        JsonObject missing = call("/either", "bob", "bob-key");
        assertEquals("bob-1", missing.get("id").getAsString());
        assertAnswer(missing, "AUTHORIZATION_ERROR", null);

        assertAnswer(call("/closed", "alice", "alice-key"), "AUTHORIZATION_ERROR", null);
        // Without @Secured no scope is checked, so a user holding only news still gets through.
        assertAnswer(call("/open", "bob", "bob-key"), "OK", "bob");
    }
}
