/*
 * Builds Crashlytics Answers custom events from an event name and optional string attributes, and
 * the public constants hold the event names used with these factories;
 * AnswersEventHelper.sendEvent can then log the result.
 */
package com.valvomex.miner.tracker;

import com.crashlytics.android.answers.CustomEvent;

import java.util.Map;

public class CustomEventFabric {

    public static final String E_BUY_HASH = "buyCloudContract";
    public static final String E_START_MINING = "startMining";
    public static final String E_STOP_MINING = "stopMining";

    public static final String E_OPEN_BANNER = "openBanner";
    public static final String E_CLOSE_BANNER = "closeBanner";

    public static final String E_OPEN_ROOM = "openRoom";

    public static final String E_SEND_MSG = "msgSent";
    public static final String E_OPEN_CHAT = "chatOpened";

    private static final String E_DEFAULT = "default";

    public static CustomEvent getCustomEvent(String eventName, Map<String, String> eventParams){
        CustomEvent res = new CustomEvent(eventName);
        // Each map entry becomes one attribute, with key and value turned into strings by
        // toString; an empty map gives an event with no attributes, while a null map, key or value
        // throws.
        for (Map.Entry e : eventParams.entrySet())
            res.putCustomAttribute(e.getKey().toString(), e.getValue().toString());
        return res;
    }

    public static CustomEvent getCustomEvent(String eventName){
        return new CustomEvent(eventName);
    }
}
