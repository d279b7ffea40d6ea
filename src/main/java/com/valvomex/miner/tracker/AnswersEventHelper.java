/*
 * Forwards an already built custom event to the shared Answers instance for logging.
 */
package com.valvomex.miner.tracker;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

public class AnswersEventHelper {


    public static void sendEvent(CustomEvent event){
        Answers.getInstance().logCustom(event);
    }
}
