package com.brareno.ui.internal.googleplay;

/**
 * Result of a billing operation: a Play billing response code (0 OK, 1 user cancel, 3 billing
 * unavailable, 4 item unavailable, 5 developer error, 6 error, 7 already owned, 8 not owned) or one
 * of Backing's own negative codes.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    /**
     * Only code 0 counts as success; a user cancel, an already-owned item and Backing's negative
     * codes all report false.
     */
    public boolean isSuccess() {
        return mResponse == Backing.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
