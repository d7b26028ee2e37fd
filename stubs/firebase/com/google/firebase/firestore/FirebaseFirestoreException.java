// Stand-in (stubs/firebase) for FirebaseFirestoreException: the error of a failed Firestore
// operation (here: an update of a missing document).
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {

    public FirebaseFirestoreException(String detailMessage) {
        super(detailMessage);
    }
}
