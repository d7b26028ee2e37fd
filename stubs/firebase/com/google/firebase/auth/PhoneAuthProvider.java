// Stand-in (stubs/firebase) for Firebase Auth's PhoneAuthProvider: "sends" a fresh 6-digit code
// per request (written to android.util.Log, tag Backend.SMS_LOG_TAG, as "{phone}: {code}") and
// calls onCodeSent on the main looper.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseException;
import com.google.firebase.backend.Backend;

public class PhoneAuthProvider {

    private PhoneAuthProvider() { }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    public static void verifyPhoneNumber(PhoneAuthOptions options) {
        String verificationId = Backend.sendCode(options.phoneNumber);
        new Handler(Looper.getMainLooper()).post(
                () -> options.callbacks.onCodeSent(verificationId, new ForceResendingToken()));
    }

    public abstract static class OnVerificationStateChangedCallbacks {

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) { }
    }

    public static class ForceResendingToken {
        ForceResendingToken() { }
    }
}
