// Stand-in for the sign-in screen of Play services: the library's GoogleSignInClient.getSignInIntent()
// names this activity, which on a device hands the request to the Google Play services app. This plain
// stand-in (in place of the library's class of the same name) signs in at once and hands back, as the
// real one does, a GoogleSignInAccount and a success Status: the first "com.google" account on the
// device, or standin.user@example.com when there is none. It has no screen and no photo URL.
package com.google.android.gms.auth.api.signin.internal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import java.util.HashSet;

public class SignInHubActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        String email = accounts.length > 0 ? accounts[0].name : "standin.user@example.com";
        String name = email.substring(0, email.indexOf('@'));
        // The library's own factory (id, idToken, email, displayName, givenName, familyName, photoUrl,
        // expiration, obfuscatedIdentifier, grantedScopes).
        GoogleSignInAccount account = GoogleSignInAccount.zaa(name, null, email, name, name, null, null, 0L, email, new HashSet<>());
        setResult(RESULT_OK, new Intent()
                .putExtra("googleSignInAccount", account)
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        finish();
    }
}
