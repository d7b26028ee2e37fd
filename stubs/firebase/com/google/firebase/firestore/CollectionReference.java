// Stand-in (stubs/firebase) for Firestore's CollectionReference: a query over all the documents
// of the collection, plus document references and add() with a generated id.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.backend.Backend;

public class CollectionReference extends Query {

    CollectionReference(String path) {
        super(path);
    }

    /** A reference with a new 20-character id. */
    public DocumentReference document() {
        return document(Backend.randomId(20));
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(path + "/" + documentPath);
    }

    public Task<DocumentReference> add(Object data) {
        DocumentReference ref = document();
        return Backend.task(() -> {
            new WriteBatch().set(ref, data).apply();
            return ref;
        });
    }
}
