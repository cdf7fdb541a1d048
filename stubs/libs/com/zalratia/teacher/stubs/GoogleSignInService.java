// Stands in for the Google sign-in service (Google Play services account picker), which hands the app
// an ID token for the chosen account. Here the account is the e-mail given, and the token is
// "stub-google-token:<email>", the form the stub server accepts for a seed teacher's e-mail.
package com.zalratia.teacher.stubs;

public final class GoogleSignInService {

    private GoogleSignInService() {
    }

    public static String idTokenFor(String email) {
        // This token carries no signature, unlike a real Google ID token, which is a JWT signed by
        // Google.
        return "stub-google-token:" + email;
    }
}
