/*
 * Represents an authenticated user, passed from authenticate to authorize and returned by
 * getUserToken.
 */
package com.renreria.splac.secure;

public interface UserToken {
}
