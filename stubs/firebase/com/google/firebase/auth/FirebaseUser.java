// Stand-in (stubs/firebase) for Firebase Auth's FirebaseUser: an account of the in-memory backend.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.backend.Backend;

import java.util.HashMap;

public class FirebaseUser {

    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return Backend.account(uid).email;
    }

    /** The claims the backend holds for this account now. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Backend.task(() -> new GetTokenResult(new HashMap<>(Backend.account(uid).claims)));
    }

    /** Fails unless the credential carries this account's email and password. */
    public Task<Void> reauthenticate(AuthCredential credential) {
        return Backend.task(() -> {
            Backend.Account account = Backend.account(uid);
            if (!account.email.equalsIgnoreCase(credential.email) || !account.password.equals(credential.password)) {
                throw new FirebaseException("The password is invalid or the user does not have a password.");
            }
            return null;
        });
    }

    /** Deletes this account; an app it is signed in on is signed out. */
    public Task<Void> delete() {
        return Backend.task(() -> {
            Backend.deleteAccount(uid);
            return null;
        });
    }

    public Task<Void> updatePassword(String password) {
        return Backend.task(() -> {
            Backend.account(uid).password = password;
            return null;
        });
    }
}
