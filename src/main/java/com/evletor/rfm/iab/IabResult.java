package com.evletor.rfm.iab;

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer) and possibly a
 * message (String). You can get those by calling
 * {@link getResponse()} and {@link getMessage()}, respectively. You
 * can also inquire whether a result is a success or a failure by
 * calling {@link isSuccess()} and {@link isFailure()}.
 */

public class IabResult {
    int response;
    String message;

    public IabResult(int response, String message) {
        this.response = response;
        // A null or blank message is replaced by the response description. Otherwise the
        // description is appended, so "timeout" with code n reads "timeout (response: <description
        // of n>)".
        if (message == null || message.trim().length() == 0) {
            this.message = BillingClient.getResponseDescription(response);
        } else {
            this.message = message + " (response: " + BillingClient.getResponseDescription(response) + ")";
        }
    }

    public String getMessage() { return message; }
    public int getResponse() { return response; }
    public boolean isFailure() { return !isSuccess(); }
    /**
     * Only code 0 counts as success; every other value, negative included, is a failure.
     */
    public boolean isSuccess() { return response == 0; }

    @Override
    public String toString() { return "IabResult: " + getMessage(); }
}
