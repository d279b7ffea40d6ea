// Stand-in for Play services SafetyNet (com.google.android.gms.safetynet.SafetyNet): the entry
// point that gives a SafetyNetClient.
package com.google.android.gms.safetynet;

import android.app.Activity;

public class SafetyNet {

    public static SafetyNetClient getClient(Activity activity) {
        return new SafetyNetClient();
    }
}
