// Stand-in for FirebaseInstanceId's result (com.google.firebase:firebase-iid, replaced; see
// FirebaseInstanceId): the token kept on the device.
package com.google.firebase.iid;

public class InstanceIdResult {

    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
