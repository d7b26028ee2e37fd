// Stand-in (stubs/firebase) for Firestore's EventListener: receives snapshots (error is always
// null here, since the in-memory backend cannot fail a listener).
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
