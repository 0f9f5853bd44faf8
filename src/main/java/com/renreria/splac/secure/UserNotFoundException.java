/*
 * Checked authentication failure that AuthorizedHttpServlet answers with AUTHENTICATION_ERROR.
 */
package com.renreria.splac.secure;

public class UserNotFoundException extends Exception {
    public UserNotFoundException(String message) {
        super(message);
    }
}
