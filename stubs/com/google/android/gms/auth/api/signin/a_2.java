// Stands in for com.google.android.gms.auth.api.signin.GoogleSignIn under its shrunk name (a_2; c = getLastSignedInAccount).
package com.google.android.gms.auth.api.signin;

import android.content.Context;

public final class a_2 {
    private a_2() {
    }

    public static GoogleSignInAccount c(Context context) {
        return GoogleSignIn.getLastSignedInAccount(context);
    }
}
