/*
 * API error with the fixed code 202, carrying a message and a list of details.
 */
package com.calmera.smartprintagent.module.exception;

import java.util.List;

public class BadRequestException extends ApiException {

    public BadRequestException(String message, List<String> details) {
        super(202, message, details);
    }
}
