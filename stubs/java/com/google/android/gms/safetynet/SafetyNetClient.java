// Stand-in for Play services SafetyNet (com.google.android.gms.safetynet.SafetyNetClient): the
// reCAPTCHA check shows no challenge; it answers, on the main thread, with a token derived from
// the site key (Base64 of its SHA-256), so the same key always gives the same token.
package com.google.android.gms.safetynet;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SafetyNetClient {

    SafetyNetClient() {
    }

    /**
     * Fails with DEVELOPER_ERROR when the site key is missing.
     */
    public Task<SafetyNetApi.RecaptchaTokenResponse> verifyWithRecaptcha(final String siteKey) {
        final TaskCompletionSource<SafetyNetApi.RecaptchaTokenResponse> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (siteKey == null || siteKey.isEmpty()) {
                    source.setException(new ApiException(CommonStatusCodes.DEVELOPER_ERROR));
                    return;
                }
                try {
                    byte[] digest = MessageDigest.getInstance("SHA-256").digest(siteKey.getBytes(Charset.forName("UTF-8")));
                    String token = Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                    source.setResult(new SafetyNetApi.RecaptchaTokenResponse(token));
                } catch (NoSuchAlgorithmException e) {
                    source.setException(e);
                }
            }
        });
        return source.getTask();
    }
}
