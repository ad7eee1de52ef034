/*
 * Starts MainActivity through UnityHost and checks what onCreate set up: the static context, the
 * sign-in bean, a main-looper handler and a background thread that is not the test thread. It then
 * checks that an activity result reaches the sign-in bean.
 */
package com.talmeto.unityandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startKeepsTheActivityAndPassesCallsToItsBeans() throws Exception {
        MainActivity activity = UnityHost.start().get();

        assertSame(activity, MainActivity.getContext());
        assertNotNull(activity.getGoogleSignInBean());
        assertSame(Looper.getMainLooper(), activity.getMainHandler().getLooper());
        AtomicReference<Thread> bgThread = new AtomicReference<Thread>();
        activity.runOnBGThread(() -> bgThread.set(Thread.currentThread()));
        // Blocks until the posted runnable has run, so bgThread is set before it is read.
        UnityHost.waitForBGThread(activity);
        assertNotSame(Thread.currentThread(), bgThread.get());

        // The sign-in screen's answer reaches the sign-in bean through the activity.
        shadowOf(activity).callOnActivityResult(17835826, Activity.RESULT_CANCELED, null);
        // A cancelled result carrying the sign-in request code sends Unity a single fail message.
        assertEquals(Arrays.asList("GoogleLoginManager.GoogleLoginCallback: fail"), UnityHost.unityMessages());
    }
}
