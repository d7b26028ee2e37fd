// Stand-in (stubs/firebase) for Firebase Auth's AuthCredential: an email and password
// (see EmailAuthProvider; PhoneAuthCredential carries none).
package com.google.firebase.auth;

public class AuthCredential {

    final String email;
    final String password;

    AuthCredential(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
