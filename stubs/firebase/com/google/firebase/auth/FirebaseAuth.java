// Stand-in (stubs/firebase) for Firebase Auth: email/password and phone sign-in against the
// accounts of the in-memory com.google.firebase.backend.Backend. Each FirebaseApp (by name) has
// its own signed-in user; getInstance() is the default app's and needs no initialisation.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;
import com.google.firebase.backend.Backend;

public class FirebaseAuth {

    private final String appName;

    private FirebaseAuth(String appName) {
        this.appName = appName;
    }

    public static FirebaseAuth getInstance() {
        return new FirebaseAuth(FirebaseApp.DEFAULT_APP_NAME);
    }

    public static FirebaseAuth getInstance(FirebaseApp app) {
        return new FirebaseAuth(app.getName());
    }

    public FirebaseUser getCurrentUser() {
        String uid = Backend.signedIn(appName);
        return uid != null ? new FirebaseUser(uid) : null;
    }

    public void signOut() {
        Backend.signIn(appName, null);
    }

    /** Fails when the email is taken; on success the new account is signed in here. */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        return Backend.task(() -> {
            Backend.Account account = Backend.addAccount(email, password);
            if (account == null) {
                throw new FirebaseException("The email address is already in use by another account.");
            }
            return signedIn(account);
        });
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return Backend.task(() -> {
            Backend.Account account = Backend.accountByEmail(email);
            if (account == null) {
                throw new FirebaseException("There is no user record corresponding to this identifier.");
            }
            if (!account.password.equals(password)) {
                throw new FirebaseException("The password is invalid or the user does not have a password.");
            }
            return signedIn(account);
        });
    }

    /** The app passes a PhoneAuthCredential; succeeds only with the code sent for its verification id. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return Backend.task(() -> {
            PhoneAuthCredential phone = (PhoneAuthCredential) credential;
            Backend.Account account = Backend.verifyCode(phone.verificationId, phone.smsCode);
            if (account == null) {
                throw new FirebaseException("The sms verification code used to create the phone auth credential is invalid.");
            }
            return signedIn(account);
        });
    }

    private AuthResult signedIn(Backend.Account account) {
        Backend.signIn(appName, account.uid);
        return new AuthResult(new FirebaseUser(account.uid));
    }
}
