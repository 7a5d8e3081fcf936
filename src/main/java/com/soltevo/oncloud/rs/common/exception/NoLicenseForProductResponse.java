/*
 * Error response that adds one failure-info string, fixed in the constructor, to the message and
 * root-cause text it gets from ErrorResponse.
 */
package com.soltevo.oncloud.rs.common.exception;

public class NoLicenseForProductResponse extends ErrorResponse {
    private final String failureInfo;

    public NoLicenseForProductResponse(String failureInfo, String message, Throwable throwable) {
        super(message, throwable);
        this.failureInfo = failureInfo;
    }

    public String getFailureInfo() {
        return failureInfo;
    }
}
