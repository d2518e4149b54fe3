/*
 * API error with code 206 and the same message text as AccountNotActiveException.
 */
package com.calmera.smartprintagent.module.exception;

public class UserDisabledException extends ApiException {

    public UserDisabledException(String username) {
        super(206, "Ce compte n'est pas encore activ\u00e9 (" + username + ")");
    }
}
