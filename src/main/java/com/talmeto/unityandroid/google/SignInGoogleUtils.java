/*
 * Wraps Google Sign-In for a Unity game and reports each outcome to the Unity object
 * GoogleLoginManager through its GoogleLoginCallback method. login gets the lazily built
 * GoogleSignInClient and launches its sign-in intent with REQUEST_CODE. onActivityResult, which
 * the activity has to forward, then turns the returned account into an ID token sent to Unity, or
 * sends "fail". logout clears the stored token and signs the client out on a new thread. Of the
 * IBean lifecycle callbacks, only onActivityResult does real work; onRequestPermissionsResult just
 * logs.
 */
package com.talmeto.unityandroid.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.talmeto.unityandroid.MainActivity;
import com.talmeto.unityandroid.base.framework.IBean;
import com.unity3d.player.UnityPlayer;

public class SignInGoogleUtils implements IBean {

    private static final String SIG = SignInGoogleUtils.class.getSimpleName();
    public static MainActivity MainActivityContext = MainActivity.getContext();

    /**
     * Must match the code checked in onActivityResult; results carrying any other request code are
     * only logged as unsupported.
     */
    private static final int REQUEST_CODE = 17835826;

    /**
     * Set from each successful sign-in result and reset to empty by logout; a failed sign-in
     * leaves the previous value in place.
     */
    public static String ID_TOKEN = "";

    public static String UNITY_OBJECT_NAME = "GoogleLoginManager";
    /**
     * Cached client shared by login, logout and getGoogleSignInClient; it is null until first
     * built, and stays null if building fails.
     */
    GoogleSignInClient mGoogleSignInClient;

    @Override
    public void onCreate(Activity ctx, Bundle savedInstanceState) {

    }

    @Override
    public void onStart(Activity ctx) {

    }

    @Override
    public void onStop(Activity ctx) {

    }

    @Override
    public void onDestroy(Activity ctx) {

    }

    @Override
    public void onRestart(Activity ctx) {

    }

    @Override
    public void onResume(Activity ctx) {

    }

    @Override
    public void onPause(Activity ctx) {

    }

    @Override
    public void onSaveInstanceState(Activity ctx, Bundle outState) {

    }

    @Override
    public void onRestoreInstanceState(Activity ctx, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityResult(Activity ctx, int requestCode, int resultCode, Intent data) {
        Log.d(SIG, "onActivityResult requestCode = " + requestCode);

        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);

        switch (requestCode) {
            case REQUEST_CODE:
                // The Task returned from this call is always completed, no need to attach
                // a listener.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                try {
                    // getResult rethrows a failed or cancelled sign-in as ApiException, so the
                    // catch below handles both the same way.
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    Log.d(SIG, "onActivityResult PhotoUrl:" + account.getPhotoUrl());
                    Log.d(SIG, "onActivityResult Id:" + account.getId());
                    Log.d(SIG, "onActivityResult IdToken present:" + !TextUtils.isEmpty(account.getIdToken()));

                    ID_TOKEN = account.getIdToken();
                    // A successful result without an ID token sends nothing, so in that case Unity
                    // receives no callback at all.
                    if (!TextUtils.isEmpty(ID_TOKEN)) {
                        // send token to Unity
                        UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "GoogleLoginCallback", ID_TOKEN);
                    }
                } catch (ApiException e) {
                    Log.w(SIG, "signInResult:failed code =" + e.getStatusCode());
                    Log.w(SIG, "signInResult:failed message =" + e.getMessage());
                    // send login fail message to unity
                    UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "GoogleLoginCallback", "fail");
                }

                break;
            default:
                Log.e(SIG, "Unsupported Request");
                break;
        }


    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(SIG, "onRequestPermissionsResult requestCode = " + requestCode);
    }

    /**
     * isRelogin is only logged; both values take the same path. If no client can be built,
     * getGoogleSignInClient has already sent "fail" to Unity.
     */
    public void login(boolean isRelogin) {
        Log.d(SIG, "login isRelogin = " + isRelogin);
        mGoogleSignInClient = getGoogleSignInClient();
        try {
            Log.d(SIG, "login mGoogleSignInClient = " + (mGoogleSignInClient != null));
            if (mGoogleSignInClient != null) {
                Log.d(SIG, "login isRelogin &  mGoogleSignInClient =  true");
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                Log.d(SIG, "login signInIntent = " + signInIntent);
                // Opens the sign-in UI; its result comes back through onActivityResult tagged with
                // REQUEST_CODE.
                MainActivityContext.startActivityForResult(signInIntent, REQUEST_CODE);
            }
        } catch (Exception e) {
            Log.e(SIG, "login getSignInIntent err message = " + e.getMessage());

            // send login fail message to unity
            UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "GoogleLoginCallback", "fail");
        }
    }

    public void logout() {
        try {
            Log.d(SIG, "logout");
            // The token is cleared and the client fetched on this new thread, so logout returns
            // without waiting for sign-out; the surrounding catch only covers starting the thread.
            new Thread() {
                @Override
                public void run() {
                    ID_TOKEN = "";

                    mGoogleSignInClient = getGoogleSignInClient();

                    if (mGoogleSignInClient != null) {
                        // Passing the activity ties the completion listener to the activity's
                        // lifecycle.
                        mGoogleSignInClient.signOut()
                                .addOnCompleteListener(MainActivityContext,
                                        new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                Log.d(SIG, "sign out success");
                                            }
                                        });
                    }
                }
            }.start();


        } catch (Exception e) {
            Log.e(SIG, "logout err message = " + e.getMessage());
        }
    }

    /**
     * Returns the account Google Sign-In has cached for this app, or null when there is none or
     * the lookup throws.
     */
    public GoogleSignInAccount getLastSignedInAccount() {
        Log.d(SIG, "getLastSignedInAccount");

        try {
            return GoogleSignIn.getLastSignedInAccount(MainActivityContext);
        } catch (Exception e) {
            Log.e(SIG, "getLastSignedInAccount err message = " + e.getMessage());
            return null;
        }


    }

    public GoogleSignInClient getGoogleSignInClient() {
        Log.d(SIG, "getGoogleSignInClient ");
        // Builds the client only on first use, and later calls return the cached instance. If
        // building fails, "fail" is sent to Unity and null is returned, so the next call tries
        // again.
        if (null == mGoogleSignInClient) {
            synchronized (this) {
                try {
                    Log.d(SIG, "new GoogleSignInClient");
                    // DEFAULT_SIGN_IN plus requestIdToken makes the signed-in account carry the ID
                    // token that onActivityResult forwards to Unity.
                    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                            .build();

                    Log.d(SIG, "getGoogleSignInClient gso = " + gso);

                    mGoogleSignInClient = GoogleSignIn.getClient(MainActivityContext, gso);
                } catch (Exception e) {
                    Log.e(SIG, "getGoogleSignInClient err message = " + e.getMessage(), e);
                    // send login fail message to unity
                    UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "GoogleLoginCallback", "fail");
                }
            }
        }
        return mGoogleSignInClient;
    }

}
