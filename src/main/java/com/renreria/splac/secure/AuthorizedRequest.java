package com.renreria.splac.secure;

import com.renreria.splac.Request;

/**
 * Request carrying the user name and pre shared key that AuthorizedHttpServlet authenticates.
 */
public class AuthorizedRequest extends Request {
    private String user;
    private String token;

    public String getUser() {
        return user;
    }

    public String getToken() {
        return token;
    }
}
