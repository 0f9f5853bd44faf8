/*
 * Metric names for request handling; DefaultHttpServlet times each request under HTTP_PROCESS.
 */
package com.renreria.splac;

enum MetricsType {
    HTTP_PROCESS;
}
