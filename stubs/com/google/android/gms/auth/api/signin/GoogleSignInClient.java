// Stands in for com.google.android.gms.auth.api.signin.GoogleSignInClient.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Scope;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /**
     * The sign-in screen is Google's and is not on this machine: whoever answers the intent returns
     * RESULT_OK with the account in GoogleSignIn.EXTRA_ACCOUNT, or cancels.
     */
    public Intent getSignInIntent() {
        Intent intent = new Intent(GoogleSignIn.ACTION_SIGN_IN);
        String[] scopes = new String[options.scopes.size()];
        int i = 0;
        for (Scope scope : options.scopes) scopes[i++] = scope.toString();
        intent.putExtra(GoogleSignIn.EXTRA_SCOPES, scopes);
        return intent;
    }
}
