// Stands in for Firebase's FirebaseException: the error handed to a failed phone verification.
package com.google.firebase;

public class FirebaseException extends Exception {

    public FirebaseException(String message) {
        super(message);
    }
}
