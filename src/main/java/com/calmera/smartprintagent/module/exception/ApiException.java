/*
 * Runtime exception carrying a numeric code and an optional details object beside the message; the
 * two-argument constructor leaves details null.
 */
package com.calmera.smartprintagent.module.exception;

import lombok.Getter;

/** Erreur applicative portant son propre code de retour. */
@Getter
public class ApiException extends RuntimeException {
    private final int code;
    private final Object details;

    public ApiException(int code, String message) {
        this(code, message, null);
    }

    public ApiException(int code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
