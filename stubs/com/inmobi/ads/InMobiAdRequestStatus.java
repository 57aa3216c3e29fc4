// Stand-in for the InMobi SDK (not the real SDK): a failed request's status, as InMobiProvider reads it.
package com.inmobi.ads;

public final class InMobiAdRequestStatus {
    public enum StatusCode {
        NO_FILL, EARLY_REFRESH_REQUEST, GDPR_COMPLIANCE_ENFORCED, REPETITIVE_LOAD, REQUEST_TIMED_OUT
    }

    private final StatusCode statusCode;
    private final String message;

    public InMobiAdRequestStatus(StatusCode statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }
}
