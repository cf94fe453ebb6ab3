// Stand-in for GoogleAuthUtil (com.google.android.gms:play-services-auth-base, replaced): the real
// one asks the Play services app, a host that cannot be had here, to let the app see the device's
// Google accounts. This one asks Android's AccountManager: access is there when it shows the app
// Google accounts; otherwise the user is asked through Android's own account chooser.
package com.google.android.gms.auth;

import android.accounts.AccountManager;
import android.content.Context;

public class GoogleAuthUtil {

    public static boolean requestGoogleAccountsAccess(Context context) throws UserRecoverableAuthException {
        String[] googleType = {"com.google"};
        if (AccountManager.get(context).getAccountsByType(googleType[0]).length > 0) {
            return true;
        }
        throw new UserRecoverableAuthException("No Google account is visible to this app",
                AccountManager.newChooseAccountIntent(null, null, googleType, null, null, null, null));
    }
}
