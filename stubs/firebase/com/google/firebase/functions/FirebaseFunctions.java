// Stand-in (stubs/firebase) for Cloud Functions for Firebase (client side): the callables run
// their server side at once on the in-memory backend (see HttpsCallableReference).
package com.google.firebase.functions;

public class FirebaseFunctions {

    private FirebaseFunctions() { }

    public static FirebaseFunctions getInstance() {
        return new FirebaseFunctions();
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
