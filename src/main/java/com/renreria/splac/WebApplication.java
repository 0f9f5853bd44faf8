/*
 * Builds and runs an embedded Jetty server. start creates an HTTP connector timed through the
 * metrics factory and mounts each controller in a root servlet context under its Path value. It
 * then adds CorsFilter on every path and starts the server. The constructor only stores settings,
 * so nothing listens until start runs, and stop shuts down that same server.
 */
package com.renreria.splac;

import com.codahale.metrics.jetty9.InstrumentedConnectionFactory;

import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class WebApplication {
    /**
     * This is the connector idle timeout in milliseconds.
     */
    private static final int DEFAULT_HTTP_IDLE_TIMEOUT = 30000;

    /**
     * This private enum shadows the package's MetricsType, and its constant's name gives the
     * connection timer the key "HTTP_CONNECTION".
     */
    private enum MetricsType {
        HTTP_CONNECTION
    }

    private final String host;
    private final int port;

    private final List<DefaultHttpServlet> controllers;
    private final MetricsFactory metricsFactory;
    private final Server server = new Server();

    public WebApplication(List<DefaultHttpServlet> controllers, String host, int port, MetricsFactory metricsFactory) throws Exception {
        this.controllers = controllers;
        this.host = host;
        this.port = port;
        this.metricsFactory = metricsFactory;

    }

    public void start() throws Exception {
        // http connector with metrics
        InstrumentedConnectionFactory instrumentedConnectionFactory = new InstrumentedConnectionFactory(new HttpConnectionFactory(), metricsFactory.getTimer(MetricsType.HTTP_CONNECTION));
        // The connector binds to the host and port only when server.start runs.
        ServerConnector http = new ServerConnector(server, instrumentedConnectionFactory);
        http.setHost(host);
        http.setPort(port);
        http.setIdleTimeout(DEFAULT_HTTP_IDLE_TIMEOUT);
        server.addConnector(http);

        ServletContextHandler apiContext = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        apiContext.setContextPath("/");
        server.setHandler(apiContext);


        controllers.forEach((controller) -> {
            Path path = controller.getClass().getAnnotation(Path.class);
            // Controllers that lack a Path, or whose value is empty, are skipped without an error.
            if (path != null && !StringUtils.isEmpty(path.value())) {
                ServletHolder servlet = new ServletHolder(controller);
                apiContext.addServlet(servlet, path.value());
            }
        });

        apiContext.addFilter(CorsFilter.class, "/*", EnumSet.of(DispatcherType.INCLUDE, DispatcherType.REQUEST));

        server.start();
    }

    public void stop() throws Exception {
        server.stop();
    }


}
