// Stand-in for Google sign-in, which is not rebuilt here: Google's sign-in screen is played by
// whoever answers the activity result, and the signed-in account is held in memory.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {

    private final String mId;
    private final String mIdToken;
    private final Uri mPhotoUrl;

    GoogleSignInAccount(String id, String idToken, Uri photoUrl) {
        mId = id;
        mIdToken = idToken;
        mPhotoUrl = photoUrl;
    }

    public String getId() {
        return mId;
    }

    public String getIdToken() {
        return mIdToken;
    }

    public Uri getPhotoUrl() {
        return mPhotoUrl;
    }
}
