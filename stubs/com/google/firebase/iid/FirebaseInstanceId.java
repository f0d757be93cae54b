/*
 * Stand-in for Firebase's instance id (com.google.firebase:firebase-iid), written from its callers
 * (LoginActivity, Intro send the token with a device's registration). The push service that issues
 * the token can't be reached from this machine, so no token is ever issued: getToken() answers
 * null, as the real client does before its first sync with that service.
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    /**
     * Works without any FirebaseApp; the library's getInstance throws IllegalStateException when
     * no default app was initialized.
     */
    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return null;
    }
}
