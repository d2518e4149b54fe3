/*
 * API error with code 206 whose message embeds the given username.
 */
package com.calmera.smartprintagent.module.exception;

public class AccountNotActiveException extends ApiException {

    public AccountNotActiveException(String username) {
        super(206, "Ce compte n'est pas encore activ\u00e9 (" + username + ")");
    }
}
