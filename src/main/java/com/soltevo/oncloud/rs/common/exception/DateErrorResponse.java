package com.soltevo.oncloud.rs.common.exception;

/**
 * ErrorResponse with a date given as a long.
 * <p/>
 * Use it if there is a message with a date.
 */
public class DateErrorResponse extends ErrorResponse {
    /**
     * Boxed Long, so the date may be null; returned unchanged.
     */
    private final Long date;

    public DateErrorResponse(String message, Throwable throwable, Long date) {
        super(message, throwable);
        this.date = date;
    }

    public Long getDate() {
        return date;
    }
}
