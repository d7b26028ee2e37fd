// Stand-in (stubs/firebase) for Firestore's SetOptions: only merge(), which keeps the fields
// that the written data does not name.
package com.google.firebase.firestore;

public final class SetOptions {

    private SetOptions() { }

    public static SetOptions merge() {
        return new SetOptions();
    }
}
