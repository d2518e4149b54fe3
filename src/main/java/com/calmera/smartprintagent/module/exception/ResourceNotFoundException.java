/*
 * API error with code 214 naming the resource, field and value; a null fieldValue throws
 * NullPointerException here.
 */
package com.calmera.smartprintagent.module.exception;

public class ResourceNotFoundException extends ApiException {
    public ResourceNotFoundException(String resourceName, String fieldName, Object fieldValue) {
        super(214, String.format("%s %s (%s: %s)", "Resource not found exception", resourceName, fieldName, fieldValue.toString()));
    }
}
