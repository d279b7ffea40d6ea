// Stand-in for Crashlytics Answers (com.crashlytics.android.answers.Answers): custom events are
// written to the Android log instead of being sent to an analytics service.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.d(TAG, "Custom event: " + event);
    }
}
