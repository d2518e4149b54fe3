/*
 * API error that defaults to code 207; the second constructor lets the caller choose the code.
 */
package com.calmera.smartprintagent.module.exception;

public class OperationNotAllowedException extends ApiException {

    public OperationNotAllowedException(String message) {
        super(207, message);
    }

    public OperationNotAllowedException(int returnCode, String message) {
        super(returnCode, message);
    }
}
