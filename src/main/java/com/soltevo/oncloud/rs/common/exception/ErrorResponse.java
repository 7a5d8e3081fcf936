package com.soltevo.oncloud.rs.common.exception;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Simple POJO holding an error message and the root cause message.
 */
public class ErrorResponse {

    private String message;
    private String cause;

    public ErrorResponse(final String message, final Throwable throwable) {
        this.message = message;
        // Keeps only the root cause message, not the throwable.
        this.cause = ExceptionUtils.getRootCauseMessage(throwable);
    }

    public String getMessage() {
        return message;
    }

    public String getCauseMessage() {
        // Never null; absent cause yields empty string.
        return cause != null ? cause : "";
    }
}
