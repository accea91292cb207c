// Stand-in for Google Play services' GoogleSignIn (play-services-auth, not served here). Without
// Play services no sign-in can have taken place, so the result read from an intent has failed.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        return new Task<>(null);
    }
}
