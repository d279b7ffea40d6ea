// Stand-in for Play services SafetyNet (com.google.android.gms.safetynet.SafetyNetApi): the
// result types of SafetyNet calls.
package com.google.android.gms.safetynet;

public interface SafetyNetApi {

    /**
     * The result of a reCAPTCHA check: the token the app's server verifies.
     */
    class RecaptchaTokenResponse {
        private final String tokenResult;

        RecaptchaTokenResponse(String tokenResult) {
            this.tokenResult = tokenResult;
        }

        public String getTokenResult() {
            return tokenResult;
        }
    }
}
