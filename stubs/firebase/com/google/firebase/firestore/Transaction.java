// Stand-in (stubs/firebase) for Firestore's Transaction: reads see the stored data, writes are
// held back and applied together when the function returns (see FirebaseFirestore.runTransaction).
package com.google.firebase.firestore;

import java.util.Map;

public class Transaction {

    final WriteBatch writes = new WriteBatch();

    Transaction() { }

    public DocumentSnapshot get(DocumentReference documentRef) throws FirebaseFirestoreException {
        return documentRef.read();
    }

    public Transaction set(DocumentReference documentRef, Object data) {
        writes.set(documentRef, data);
        return this;
    }

    public Transaction set(DocumentReference documentRef, Object data, SetOptions options) {
        writes.set(documentRef, data, options);
        return this;
    }

    public Transaction update(DocumentReference documentRef, Map<String, Object> data) {
        writes.update(documentRef, data);
        return this;
    }

    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }
}
