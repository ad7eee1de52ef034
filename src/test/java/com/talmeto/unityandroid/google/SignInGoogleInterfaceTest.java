/*
 * Drives the Google sign-in bridge as Unity does, with a fresh MainActivity for each test, and
 * plays Google's screen by answering the started activity through Robolectric. It checks the
 * delayed opening of the screen, the id token sent to Unity and kept in SignInGoogleUtils, and
 * that results for other request codes are ignored. It also checks that logout clears both the
 * account and the token.
 */
package com.talmeto.unityandroid.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.talmeto.unityandroid.MainActivity;
import com.talmeto.unityandroid.UnityHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;

/** Calls SignInGoogleInterface as Unity's GoogleLoginManager does, and plays Google's screen. */
@RunWith(RobolectricTestRunner.class)
public class SignInGoogleInterfaceTest {

    /**
     * Request code that an activity result must carry to be handled as a sign-in answer;
     * MainActivityTest uses the same value.
     */
    private static final int REQUEST_CODE = 17835826;

    private MainActivity activity;

    @Before
    public void setUp() {
        activity = UnityHost.start().get();
    }

    @Test
    public void loginOpensTheSignInScreenAndSendsTheToken() {
        SignInGoogleInterface.googleLogin(false);
        // Advancing 47 ms and then 1 ms more pins the delay before the screen opens to more than
        // 47 and at most 48 ms of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(47));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(REQUEST_CODE, screen.requestCode);
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, screen.intent.getAction());

        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, UnityHost.chosenAccount("42", "tok-1"));

        assertEquals(Arrays.asList("GoogleLoginManager.GoogleLoginCallback: tok-1"), UnityHost.unityMessages());
        assertEquals("tok-1", SignInGoogleUtils.ID_TOKEN);
        assertEquals("42", activity.getGoogleSignInBean().getLastSignedInAccount().getId());
    }

    @Test
    public void resultOfAnotherRequestSendsNothing() {
        shadowOf(activity).callOnActivityResult(REQUEST_CODE + 1, Activity.RESULT_OK, UnityHost.chosenAccount("7", "tok-7"));

        assertEquals(Arrays.asList(), UnityHost.unityMessages());
    }

    @Test
    public void logoutClearsTheTokenAndTheAccount() throws Exception {
        // Signs in by delivering the result straight to onActivityResult, which skips googleLogin
        // and its delay.
        shadowOf(activity).callOnActivityResult(REQUEST_CODE, Activity.RESULT_OK, UnityHost.chosenAccount("42", "tok-2"));
        SignInGoogleUtils bean = activity.getGoogleSignInBean();
        assertEquals("42", bean.getLastSignedInAccount().getId());

        SignInGoogleInterface.googleLogout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(48));

        // logout signs out on a thread of its own.
        long deadline = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s instead of idling a looper, because the sign-out runs on a thread
        // of its own. If the deadline passes first, the assertNull below fails.
        while (bean.getLastSignedInAccount() != null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertNull(bean.getLastSignedInAccount());
        assertTrue(SignInGoogleUtils.ID_TOKEN.isEmpty());
    }
}
