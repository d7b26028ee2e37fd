// Stand-in (stubs/firebase) for Firebase Auth's EmailAuthProvider.
package com.google.firebase.auth;

public class EmailAuthProvider {

    private EmailAuthProvider() { }

    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential(email, password);
    }
}
