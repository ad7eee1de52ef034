/*
 * Walks the Unity-facing bridges in a game's order: billing setup, inventory query, purchase and
 * consume, then Google login and logout. After each step it prints the call, followed by only the
 * Unity messages that step added. The billing calls are followed by waitForBGThread so their
 * messages are in the log before printing. The sign-in calls act only after a delay on the main
 * looper, so the example advances that looper by hand.
 */
package com.talmeto.unityandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.talmeto.unityandroid.google.SignInGoogleInterface;
import com.talmeto.unityandroid.payment.IabInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.List;

/**
 * The example, not a test: does Unity's part. It starts MainActivity under Robolectric, calls the
 * bridges in the order a game's scripts do, and prints each message that Unity receives.
 * Run it with: mvn -q test -Dtest=UnityExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    /**
     * Number of Unity messages already printed, so that print shows only the ones added since its
     * last call.
     */
    private int printed = 0;

    private void print(String call) {
        System.out.println("> " + call);
        List<String> messages = UnityHost.unityMessages();
        for (String message : messages.subList(printed, messages.size())) {
            System.out.println("  Unity receives " + message);
        }
        printed = messages.size();
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = UnityHost.start().get();

        IabInterface.initIabBean("base64-encoded-public-key");
        IabInterface.initialize();
        UnityHost.waitForBGThread(activity);
        print("IabInterface.initIabBean, initialize");
        print("IabInterface.isInitialized() = " + IabInterface.isInitialized()
                + ", isSupport() = " + IabInterface.isSupport());

        IabInterface.queryIventory("gem_100,gem_500");
        UnityHost.waitForBGThread(activity);
        print("IabInterface.queryIventory(\"gem_100,gem_500\")");

        IabInterface.purchase("order-1", "payment-1", "gem_100", "player-42");
        UnityHost.waitForBGThread(activity);
        print("IabInterface.purchase(\"order-1\", \"payment-1\", \"gem_100\", \"player-42\")");

        // The game consumes what was paid for; the billing stand-in answers unpaid.
        List<String> messages = UnityHost.unityMessages();
        String last = messages.get(messages.size() - 1);
        JSONObject result = new JSONObject(last.substring(last.indexOf('{')));
        if (result.getInt("retCode") == 0) {
            IabInterface.consume(result.getString("token"));
            UnityHost.waitForBGThread(activity);
            print("IabInterface.consume(\"" + result.getString("token") + "\")");
        } else {
            print("IabInterface.consume: nothing was paid for, so nothing to consume");
        }

        SignInGoogleInterface.googleLogin(false);
        // 48 ms of main-looper time; the sign-in test shows that 47 ms is not yet enough for the
        // sign-in screen to open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(48));
        // Takes the sign-in screen request that the login opened. receiveResult then answers it
        // with RESULT_OK and an account, and Robolectric delivers that to onActivityResult as
        // Android would.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // The player picks an account on Google's sign-in screen.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK,
                UnityHost.chosenAccount("player-42", "example-id-token"));
        print("SignInGoogleInterface.googleLogin(false)");

        SignInGoogleInterface.googleLogout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(48));
        print("SignInGoogleInterface.googleLogout()");
    }
}
