// Stand-in (stubs/firebase) for Firestore's DocumentReference: read, write and listen to one
// document of the in-memory backend.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.backend.Backend;

import java.util.Collections;
import java.util.Map;

public class DocumentReference {

    final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(path + "/" + collectionPath);
    }

    public Task<DocumentSnapshot> get() {
        return Backend.task(this::read);
    }

    DocumentSnapshot read() {
        return new DocumentSnapshot(this, Backend.document(path));
    }

    public Task<Void> set(Object data) {
        return new WriteBatch().set(this, data).commit();
    }

    public Task<Void> set(Object data, SetOptions options) {
        return new WriteBatch().set(this, data, options).commit();
    }

    /** Fails when the document does not exist. */
    public Task<Void> update(String field, Object value) {
        return update(Collections.singletonMap(field, value));
    }

    public Task<Void> update(Map<String, Object> data) {
        return new WriteBatch().update(this, data).commit();
    }

    public Task<Void> delete() {
        return new WriteBatch().delete(this).commit();
    }

    /** Delivers the document now and after every change to it; a missing one has exists() == false. */
    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return new Registration<>(path, this::read, snapshot -> snapshot.data, listener);
    }
}
