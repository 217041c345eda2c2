/*
 * Pairs a billing response code with a readable message. The constructor builds the message from
 * IabHelper.getResponseDesc for the code, so callers get a description even when they pass none.
 */
package com.zenrodor.inapps;

/**
 * Represents the result of an in-app billing operation.
 * A IabResult is returned by many of the
 * in-app billing methods. The "response" property of this object
 * holds the billing response code, which signifies what happened
 * during the requested operation; 0 means success. Two utility methods,
 * {@link #isSuccess} and {@link #isFailure},
 * allow you to check whether the operation succeeded or failed.
 */
public class IabResult { 
    int response;
    String message;

    public IabResult(int response, String message) {
        this.response = response;
        // A null, empty or whitespace-only message is replaced by the description alone.
        if (message == null || message.trim().length() == 0) {
            this.message = IabHelper.getResponseDesc(response);
        }
        else {
            // Otherwise the description is appended, e.g. code 7 with "Purchase failed" gives
            // "Purchase failed (response: " plus the description of 7 plus ")".
            this.message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }
    public int getResponse() { return response; }
    public String getMessage() { return message; }
    /**
     * Only code 0 counts as success; every other code, negative ones included, is a failure.
     */
    public boolean isSuccess() { return response == 0; }
    public boolean isFailure() { return !isSuccess(); }
    public String toString() { return "IabResult: " + getMessage(); }
}
