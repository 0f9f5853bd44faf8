package com.renreria.splac;

/**
 * Base of every request body. Gson fills the id from the JSON and the response carries it back.
 */
public class Request {
    private String id;

    public String getId() {
        return id;
    }
}
