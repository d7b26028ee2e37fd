// Stand-in (stubs/firebase) for Cloud Functions for Firebase (client side): the callables run
// their server side at once on the in-memory backend (see HttpsCallableReference).
package com.google.firebase.functions;

public class FirebaseFunctions {

    private static final FirebaseFunctions instance = new FirebaseFunctions();

    private FirebaseFunctions() { }

    public static FirebaseFunctions getInstance() {
        return instance;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
