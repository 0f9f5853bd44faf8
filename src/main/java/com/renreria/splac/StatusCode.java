package com.renreria.splac;

/**
 * Status codes
 */
public enum StatusCode {
    /**
     * Everything is fine
     */
    OK,
    /**
     * Server can't serialize response to client
     */
    SERIALIZATION_ERROR,
    /**
     * Server could not process response for the following time
     */
    TIMEOUT_ERROR,
    /**
     * Server could not process request. Cant read request. No content found.
     */
    CANT_READ_REQUEST_ERROR,
    /**
     * Broken authentication information
     */
    AUTHENTICATION_ERROR,
    /**
     * Insufficient privileges
     */
    AUTHORIZATION_ERROR,
    /**
     * Stock code is unknown
     */
    UNKNOWN_STOCK,

    /**
     * General error
     */
    ERROR
}
