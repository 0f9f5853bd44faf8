/*
 * Runs a small service with two controllers on one shared thread pool. The stocks controller
 * answers at once with the price table's codes. The quote controller first goes through user
 * authentication and the quotes scope check, then looks up a price on the pool and answers with a
 * dated quote, or with UNKNOWN_STOCK when the code is not in the table. Users come from an
 * in-memory service, and main starts the application and registers a shutdown hook that stops it,
 * shuts down the pool and prints each timer's count.
 */
package com.renreria.splac.example;

import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.renreria.splac.DefaultHttpServlet;
import com.renreria.splac.DefaultJsonSerializer;
import com.renreria.splac.MetricsFactory;
import com.renreria.splac.Path;
import com.renreria.splac.Request;
import com.renreria.splac.Response;
import com.renreria.splac.StatusCode;
import com.renreria.splac.WebApplication;
import com.renreria.splac.secure.AuthorizedHttpServlet;
import com.renreria.splac.secure.AuthorizedRequest;
import com.renreria.splac.secure.InsufficientPrivileges;
import com.renreria.splac.secure.Secured;
import com.renreria.splac.secure.UserNotFoundException;
import com.renreria.splac.secure.UserService;
import com.renreria.splac.secure.UserToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An example caller of splac, not part of the library: a stock quote service. /stocks lists the
 * known stock codes to anyone; /quote answers a quote to users with the scope "quotes".
 */
public class StockQuoteExample {
    /**
     * Prices in memory, by stock code.
     */
    private static final Map<String, Double> PRICES = new TreeMap<>();

    static {
        // A TreeMap keeps the codes in sorted order, so the stocks list always comes out in that
        // order.
        PRICES.put("ACME", 12.5);
        PRICES.put("INITECH", 3.75);
        PRICES.put("UMBRELLA", 101.0);
    }

    /**
     * The user environment: name, pre shared key and scopes.
     */
    static class User implements UserToken {
        final String name;
        final String key;
        final List<String> scopes;

        /**
         * The varargs scopes are wrapped by Arrays.asList, which gives a fixed-size list backed by
         * the array.
         */
        User(String name, String key, String... scopes) {
            this.name = name;
            this.key = key;
            this.scopes = Arrays.asList(scopes);
        }
    }

    static class InMemoryUserService implements UserService {
        private final Map<String, User> users = new HashMap<>();

        void add(User user) {
            // Keyed by name, so adding a second user with the same name replaces the first.
            users.put(user.name, user);
        }

        @Override
        public UserToken authenticate(String user, String token) throws UserNotFoundException {
            User found = users.get(user);
            // An unknown name and a wrong key throw the same exception, so the caller cannot tell
            // which one failed; a null token also fails, since equals returns false for null.
            if (found == null || !found.key.equals(token)) {
                throw new UserNotFoundException(String.format("Unknown user %s or wrong key", user));
            }
            return found;
        }

        @Override
        public void authorize(UserToken user, String scope) throws InsufficientPrivileges {
            // The cast holds because authenticate only returns this service's own User objects.
            if (!((User) user).scopes.contains(scope)) {
                throw new InsufficientPrivileges();
            }
        }
    }

    @Path("/stocks")
    public static class StocksController extends DefaultHttpServlet<Request, List<String>> {
        StocksController(MetricsFactory metricsFactory, ExecutorService executorService) {
            super(metricsFactory, executorService, new DefaultJsonSerializer(), Request.class);
        }

        @Override
        protected ListenableFuture<Response<List<String>>> execute(Request request) {
            Response<List<String>> response = new Response<>(request.getId());
            // Copies the keys into a new list so the response holds its own list of codes rather
            // than a view of the map.
            response.setData(new ArrayList<>(PRICES.keySet()));
            return Futures.immediateFuture(response);
        }
    }

    public static class QuoteRequest extends AuthorizedRequest {
        /**
         * Filled by Gson from the stock member of the request JSON, just like the inherited user
         * and token.
         */
        private String stock;
    }

    public static class Quote {
        private final String stock;
        private final double price;
        /**
         * Written by DefaultJsonSerializer's Date adapter in the FULL_DATE_TIME form.
         */
        private final Date time;

        Quote(String stock, double price, Date time) {
            this.stock = stock;
            this.price = price;
            this.time = time;
        }
    }

    @Path("/quote")
    @Secured("quotes")
    public static class QuoteController extends AuthorizedHttpServlet<QuoteRequest, Quote> {
        private final ListeningExecutorService executor;

        QuoteController(MetricsFactory metricsFactory, ExecutorService executorService, UserService userService) {
            super(metricsFactory, executorService, userService, new DefaultJsonSerializer(), QuoteRequest.class);
            // Wraps the same pool passed to the superclass, so quote lookups share its four
            // threads with request handling.
            this.executor = MoreExecutors.listeningDecorator(executorService);
        }

        @Override
        protected ListenableFuture<Response<Quote>> execute(QuoteRequest request) {
            return executor.submit(() -> {
                Double price = PRICES.get(request.stock);
                if (price == null) {
                    // No data is set, so the answer carries only the id and the UNKNOWN_STOCK
                    // code.
                    return new Response<>(request.getId(), StatusCode.UNKNOWN_STOCK);
                }
                Response<Quote> response = new Response<>(request.getId());
                response.setData(new Quote(request.stock, price, new Date()));
                return response;
            });
        }
    }

    /**
     * Arguments: host and port, by default 127.0.0.1 and 8080.
     */
    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        // A non-numeric second argument makes Integer.parseInt throw NumberFormatException before
        // anything starts.
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;

        MetricRegistry registry = new MetricRegistry();
        MetricsFactory metrics = registry::timer;
        // Four threads are shared by both controllers and by the quote lookups.
        ExecutorService executor = Executors.newFixedThreadPool(4);
        InMemoryUserService users = new InMemoryUserService();
        users.add(new User("alice", "alice-key", "quotes"));
        users.add(new User("bob", "bob-key", "news"));

        WebApplication application = new WebApplication(Arrays.asList(new StocksController(metrics, executor),
                new QuoteController(metrics, executor, users)), host, port, metrics);
        application.start();
        System.out.printf("Stock quotes at http://%s:%d/stocks and /quote; Ctrl-C stops%n", host, port);

        // Stopping the application first means no new requests submit work after the pool shuts
        // down; the catch lets the shutdown and the metric printing run even if stop fails.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                application.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            executor.shutdown();
            // Prints each timer by name with its count of timed events.
            registry.getTimers().forEach((name, timer) -> System.out.printf("%s: %d%n", name, timer.getCount()));
        }));
    }
}
