/*
 * Spring controller advice that turns exceptions thrown by request handlers into a RequestResult
 * error body. ApiException subtypes keep their own code and message, and any other exception gets
 * code 215. Both handlers log the stack trace and answer with HTTP 500.
 */
package com.calmera.smartprintagent.module.exception;

import com.calmera.smartprintagent.module.log.LoggerInstance;
import com.calmera.smartprintagent.module.setting.RequestResult;
import com.calmera.smartprintagent.module.setting.Status;

import java.util.Arrays;
import java.util.Date;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.request.WebRequest;

@ControllerAdvice
public class GlobalException {

    @ExceptionHandler(value = ApiException.class)
    public ResponseEntity<?> handleApiException(Exception exception, WebRequest request) {

        ApiException ex = (ApiException) exception;

        // When the exception carries no details, the request description (without client info)
        // fills that slot instead.
        RequestResult<?> error = new RequestResult<>(new Date(), null, Status.ERROR, ex.getCode(), ex.getMessage(), ex.getDetails() == null ? request.getDescription(false) : ex.getDetails());

        // Only the stack frames are logged, not the exception message.
        LoggerInstance.logger.error(Arrays.toString(exception.getStackTrace()));
        return new ResponseEntity<RequestResult<?>>(error, HttpStatus.INTERNAL_SERVER_ERROR);
    }

    @ExceptionHandler(value = Exception.class)
    public ResponseEntity<?> handleException(Exception e, WebRequest request) {

        // Spring prefers the closer ApiException handler, so this one sees only other exception
        // types.
        RequestResult<?> error = new RequestResult<>(new Date(), null, Status.ERROR, 215, e.getMessage(), request.getDescription(false));

        LoggerInstance.logger.error(Arrays.toString(e.getStackTrace()));
        return new ResponseEntity<RequestResult<?>>(error, HttpStatus.INTERNAL_SERVER_ERROR);
    }
}
