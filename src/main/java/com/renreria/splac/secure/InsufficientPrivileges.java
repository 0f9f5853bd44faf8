/*
 * Thrown by authorize when a user lacks the requested scope.
 */
package com.renreria.splac.secure;

public class InsufficientPrivileges extends Exception {
}
