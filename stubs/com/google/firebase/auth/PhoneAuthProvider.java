// Stands in for Firebase Auth's PhoneAuthProvider: verifies a number at once (no SMS). A number
// of "+" and 8 to 15 digits is verified; anything else fails. The callback is posted to the main looper.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseException;

import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {

    private static final PhoneAuthProvider instance = new PhoneAuthProvider();

    public static PhoneAuthProvider getInstance() {
        return instance;
    }

    public void verifyPhoneNumber(final String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks) {
        final boolean valid = phoneNumber != null && phoneNumber.matches("\\+[0-9]{8,15}");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (valid) {
                    callbacks.onVerificationCompleted(new PhoneAuthCredential(phoneNumber));
                } else {
                    callbacks.onVerificationFailed(new FirebaseException(
                            "Invalid phone number: enter + and 8 to 15 digits, e.g. +15550001111"));
                }
            }
        });
    }

    public abstract static class OnVerificationStateChangedCallbacks {

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);
    }
}
