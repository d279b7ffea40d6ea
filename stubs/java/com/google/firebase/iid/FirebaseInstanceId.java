// Stand-in for Firebase Instance ID (com.google.firebase.iid.FirebaseInstanceId): the push token
// is a random UUID-based string made on first request and kept in memory for the process, since
// no Context reaches this class; deleteInstanceId drops it so the next request makes a new one.
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        return token;
    }

    public synchronized void deleteInstanceId() throws IOException {
        token = null;
    }
}
