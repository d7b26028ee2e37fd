// Stand-in (stubs/firebase) for Cloud Firestore's entry point: collections, batches and
// transactions over the in-memory com.google.firebase.backend.Backend.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.backend.Backend;

public class FirebaseFirestore {

    private FirebaseFirestore() { }

    public static FirebaseFirestore getInstance() {
        return new FirebaseFirestore();
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(collectionPath);
    }

    public WriteBatch batch() {
        return new WriteBatch();
    }

    /** Runs the function once; its writes are applied together only if it returns normally. */
    public <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> updateFunction) {
        return Backend.task(() -> {
            Transaction transaction = new Transaction();
            TResult result = updateFunction.apply(transaction);
            transaction.writes.apply();
            return result;
        });
    }
}
