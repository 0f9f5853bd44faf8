package com.renreria.splac;

import org.eclipse.jetty.servlets.CrossOriginFilter;

/**
 * Jetty's CrossOriginFilter with its default rules: any origin, GET, POST and HEAD, and the
 * common request headers. WebApplication installs it on every path.
 */
public class CorsFilter extends CrossOriginFilter {
}
