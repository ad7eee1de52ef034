// Stand-in for Google sign-in, which is not rebuilt here: Google's sign-in screen is played by
// whoever answers the activity result, and the signed-in account is held in memory.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {

    /** The sign-in screen's action, and the extras of its request and of its result. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_CLIENT_ID = "clientId";
    public static final String EXTRA_ACCOUNT_ID = "accountId";
    public static final String EXTRA_ID_TOKEN = "idToken";
    public static final String EXTRA_PHOTO_URL = "photoUrl";

    /** Status code of a cancelled sign-in. */
    private static final int SIGN_IN_CANCELLED = 12501;

    static volatile GoogleSignInAccount sSignedInAccount;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ACCOUNT_ID) == null) {
            return new Task<GoogleSignInAccount>(null, new ApiException(SIGN_IN_CANCELLED));
        }
        String photoUrl = data.getStringExtra(EXTRA_PHOTO_URL);
        sSignedInAccount = new GoogleSignInAccount(data.getStringExtra(EXTRA_ACCOUNT_ID),
                data.getStringExtra(EXTRA_ID_TOKEN), photoUrl == null ? null : Uri.parse(photoUrl));
        return new Task<GoogleSignInAccount>(sSignedInAccount, null);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return sSignedInAccount;
    }
}
