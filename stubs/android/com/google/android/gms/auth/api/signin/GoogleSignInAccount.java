// Stand-in for Google Sign-In (play-services-auth): the signed-in account. Whoever plays the
// sign-in screen returns it as these extras of the result Intent.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

public final class GoogleSignInAccount {
    public static final String EXTRA_EMAIL = "googleSignIn.email";
    public static final String EXTRA_NAME = "googleSignIn.name";
    public static final String EXTRA_PHOTO_URL = "googleSignIn.photoUrl";

    private final Intent data;

    GoogleSignInAccount(Intent data) {
        this.data = data;
    }

    public String getEmail() {
        return data.getStringExtra(EXTRA_EMAIL);
    }

    public String getDisplayName() {
        return data.getStringExtra(EXTRA_NAME);
    }

    public Uri getPhotoUrl() {
        String url = data.getStringExtra(EXTRA_PHOTO_URL);
        return url == null ? null : Uri.parse(url);
    }
}
