// Stand-in for Google Sign-In (play-services-auth). The sign-in Intent has ACTION_SIGN_IN; whoever
// plays the device's sign-in screen answers it with a result Intent carrying the
// GoogleSignInAccount extras. No e-mail in it (or no Intent, as on cancel) is a failed sign-in.
// No account is remembered on the device, so a silent sign-in fails.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;

public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        boolean signedIn = data != null && data.getStringExtra(GoogleSignInAccount.EXTRA_EMAIL) != null;
        return new GoogleSignInResult(signedIn ? new GoogleSignInAccount(data) : null);
    }

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        return new OptionalPendingResult<>(new GoogleSignInResult(null));
    }
}
