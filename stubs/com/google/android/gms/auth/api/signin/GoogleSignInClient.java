// Stand-in for Google sign-in, which is not rebuilt here: Google's sign-in screen is played by
// whoever answers the activity result, and the signed-in account is held in memory.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {

    private final GoogleSignInOptions mOptions;

    GoogleSignInClient(GoogleSignInOptions options) {
        mOptions = options;
    }

    /** Opens Google's sign-in screen, asking for an ID token for the requested client id. */
    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN).putExtra(GoogleSignIn.EXTRA_CLIENT_ID, mOptions.mServerClientId);
    }

    public Task<Void> signOut() {
        GoogleSignIn.sSignedInAccount = null;
        return new Task<Void>(null, null);
    }
}
