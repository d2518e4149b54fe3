/*
 * API error with code 203 whose message embeds the rejected username.
 */
package com.calmera.smartprintagent.module.exception;

public class InvalidCredentialsException extends ApiException {

    public InvalidCredentialsException(String username) {
        super(203, "Les identifiants fournis ne sont pas corrects (" + username + ")");
    }
}
