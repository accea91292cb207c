// Stand-in for Google Play services' GoogleSignInAccount (play-services-auth, not served here): a signed-in Google account.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private String email;

    public String getEmail() {
        return email;
    }
}
