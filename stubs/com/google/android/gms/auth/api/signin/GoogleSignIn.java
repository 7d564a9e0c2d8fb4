// Stands in for com.google.android.gms.auth.api.signin.GoogleSignIn: nobody is signed in until a sign-in result brings an account.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Scope;

import java.util.HashSet;
import java.util.Set;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class GoogleSignIn {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    /** Result extra: the signed-in account's e-mail. */
    public static final String EXTRA_ACCOUNT = "googleSignInAccount";
    /** Request and result extra: the scope URIs asked for and granted. */
    public static final String EXTRA_SCOPES = "scopes";

    /**
     * Kept only in memory here, unlike the library, which remembers the last signed-in account
     * across app restarts.
     */
    private static GoogleSignInAccount lastSignedIn;

    private GoogleSignIn() {
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedIn;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        TaskCompletionSource<GoogleSignInAccount> result = new TaskCompletionSource<>();
        String email = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT);
        if (email == null) {
            // A plain Exception here; the library fails this task with an ApiException.
            result.setException(new Exception("12501: sign-in cancelled"));
            return result.getTask();
        }
        Set<Scope> scopes = new HashSet<>();
        String[] granted = data.getStringArrayExtra(EXTRA_SCOPES);
        if (granted != null) {
            for (String uri : granted) scopes.add(new Scope(uri));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(email, scopes);
        synchronized (GoogleSignIn.class) {
            lastSignedIn = account;
        }
        result.setResult(account);
        return result.getTask();
    }
}
