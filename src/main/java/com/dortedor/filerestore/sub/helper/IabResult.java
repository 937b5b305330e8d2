package com.dortedor.filerestore.sub.helper;

/**
 * The outcome of a billing operation, as a Play billing response code.
 */
public class IabResult {
    private final int mResponse;

    public IabResult(int response) {
        mResponse = response;
    }

    public boolean isFailure() {
        return mResponse != IabHelper.BILLING_RESPONSE_RESULT_OK;
    }
}
