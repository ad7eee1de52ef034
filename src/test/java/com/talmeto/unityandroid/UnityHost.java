package com.talmeto.unityandroid;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.talmeto.unityandroid.google.SignInGoogleInterface;
import com.talmeto.unityandroid.google.SignInGoogleUtils;
import com.talmeto.unityandroid.payment.IabInterface;
import com.talmeto.unityandroid.payment.MyGooglePaymentUtils;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Does Unity's part for the tests and the example: starts MainActivity as Android does, and reads
 * what Unity receives from the UnityPlayer stand-in's log.
 */
public final class UnityHost {

    private UnityHost() {
    }

    public static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The bridges read MainActivity.getContext() once, when their class loads, and Robolectric
        // keeps their classes for the whole run: point them at this run's activity, as a new
        // process would.
        MainActivity activity = controller.get();
        IabInterface.MainActivityContext = activity;
        MyGooglePaymentUtils.MainActivityContext = activity;
        SignInGoogleInterface.MainActivityContext = activity;
        SignInGoogleUtils.MainActivityContext = activity;
        return controller;
    }

    /** Each message Unity received so far, as "object.method: message". */
    public static List<String> unityMessages() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** What Google's sign-in screen answers when its user picks this account. */
    public static Intent chosenAccount(String id, String idToken) {
        return new Intent()
                .putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, id)
                .putExtra(GoogleSignIn.EXTRA_ID_TOKEN, idToken)
                .putExtra(GoogleSignIn.EXTRA_PHOTO_URL, "https://example.com/" + id + ".png");
    }

    /** Waits until the activity's background thread has run everything posted to it so far. */
    public static void waitForBGThread(MainActivity activity) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        activity.runOnBGThread(done::countDown);
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("background thread did not finish");
        }
    }
}
