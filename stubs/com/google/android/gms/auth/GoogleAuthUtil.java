// Stand-in for Play services' token service (GoogleAuthUtil of play-services-auth-base), which needs the
// Google Play services app and is not part of this build's Android host: getToken hands back a plain
// OAuth token for the account ("standin-token-<account name>"), which the Drive stand-in
// (drive.standin.DriveStandIn) accepts. It takes the place of the library's class of the same name.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, Account account, String scope) throws IOException, GoogleAuthException {
        return "standin-token-" + account.name;
    }
}
