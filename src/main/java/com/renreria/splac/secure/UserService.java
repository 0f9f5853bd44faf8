package com.renreria.splac.secure;

public interface UserService {
    /**
     * Authenticate user
     *
     * @param user  - user name
     * @param token - pre shared key used for authorisation
     *
     * @return - generated token with user environment
     *
     * @throws UserNotFoundException if the user can't be authenticated
     */
    UserToken authenticate(String user, String token) throws UserNotFoundException;

    /**
     * Authorize user by specified scope
     *
     * @param user  - user data
     * @param scope - required scope
     *
     * @throws InsufficientPrivileges if the user lacks the scope
     */
    void authorize(UserToken user, String scope) throws InsufficientPrivileges;
}
