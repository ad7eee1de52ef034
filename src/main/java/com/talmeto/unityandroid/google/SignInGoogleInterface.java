/*
 * Static entry points that defer Google sign-in and sign-out to the main thread. Each method gets
 * the SignInGoogleUtils held by MainActivity. If it exists, the method posts a runnable to the
 * activity's main handler, which calls login or logout 48 ms later (3 * 16L). Errors thrown inside
 * the runnable are logged rather than passed on.
 */
package com.talmeto.unityandroid.google;

import android.util.Log;

import com.talmeto.unityandroid.MainActivity;

public class SignInGoogleInterface {

    /**
     * Captured once when the class is initialized, so later changes to what
     * MainActivity.getContext() returns are not seen here.
     */
    public static MainActivity MainActivityContext = MainActivity.getContext();
    public static String SIG = SignInGoogleInterface.class.getSimpleName();


    public static void googleLogin(boolean isRelogin) {
        try {
            SignInGoogleUtils googleSignInBean = MainActivityContext.getGoogleSignInBean();
            if (googleSignInBean != null) {
                MainActivityContext.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            googleSignInBean.login(isRelogin);
                        } catch (Exception e) {
                            Log.e(SIG, " login err message = " + e.getMessage(), e);
                        }
                    }
                }, 3 * 16L);
            }
        } catch (Exception e) {
            Log.e(SIG, " login getLineBean err message = " + e.getMessage(), e);
        }
    }

    /**
     * Unlike googleLogin, this method does not catch an exception thrown while fetching the bean
     * or posting the runnable.
     */
    public static void googleLogout() {
        SignInGoogleUtils googleSignInBean = MainActivityContext.getGoogleSignInBean();
        if (googleSignInBean != null) {
            MainActivityContext.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        googleSignInBean.logout();
                    } catch (Exception e) {
                        Log.e(SIG, " logout err message = " + e.getMessage(), e);
                    }
                }
            }, 3 * 16L);
        }
    }
}
