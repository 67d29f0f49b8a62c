/*
 * Pairs a response code with readable text; a null or empty message becomes the code's description
 * alone, otherwise it is appended, e.g. code 7 with "Unable to buy item." reads "Unable to buy
 * item. (response: 7:Item already owned)". Only code 0 is success.
 */
package com.privera.android.horque.iab;

// Outcome of an in-app billing operation: a response code and a message.
public class IabResult {
    public int mResponseCode;
    String mMessage;

    public IabResult(int response, String message) {
        mResponseCode = response;
        mMessage = (message == null || message.isEmpty()) ? IabHelper.getResponseDesc(response)
                : message + " (response: " + IabHelper.getResponseDesc(response) + ")";
    }

    public int getResponse() { return mResponseCode; }
    public String getMessage() { return mMessage; }
    public boolean isSuccess() { return mResponseCode == IabHelper.BILLING_RESPONSE_RESULT_OK; }
    public boolean isFailure() { return !isSuccess(); }
    public String toString() { return "IabResult: " + getMessage(); }
}
