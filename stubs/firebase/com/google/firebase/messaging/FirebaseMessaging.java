// Stand-in (stubs/firebase) for Firebase Cloud Messaging's client: the device token, kept by the
// in-memory backend until Backend.reset().
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.firebase.backend.Backend;

public class FirebaseMessaging {

    private FirebaseMessaging() { }

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging();
    }

    public Task<String> getToken() {
        return Backend.task(Backend::messagingToken);
    }
}
