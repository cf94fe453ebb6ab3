// Stand-in for UserRecoverableAuthException (com.google.android.gms:play-services-auth-base,
// replaced; see GoogleAuthUtil): carries the screen on which the user can grant access.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends Exception {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
