package com.talmeto.unityandroid.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.talmeto.unityandroid.MainActivity;
import com.talmeto.unityandroid.UnityHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

/** Calls IabInterface as Unity's GooglePayManager does. Each test consumes what it buys. */
@RunWith(RobolectricTestRunner.class)
public class IabInterfaceTest {

    private static final String PURCHASED = "GooglePayManager.OnPurchaseCallback: ";
    private static final String DELIVERED = "GooglePayManager.OnDeliverCallback: ";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        controller = UnityHost.start();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        BillingClient.setPays(false);
    }

    private void initAndQuery() throws InterruptedException {
        IabInterface.initIabBean("base64-key");
        IabInterface.initialize();
        IabInterface.queryIventory("gem_100,gem_500");
        // One wait covers every call above, because the background thread runs its posts in the
        // order they were made.
        UnityHost.waitForBGThread(activity);
    }

    /** What Unity receives for one purchase. */
    private List<String> purchase(String paymentId, String sku) throws InterruptedException {
        // Counts the messages first, so the returned sublist holds only what this purchase added.
        int before = UnityHost.unityMessages().size();
        IabInterface.purchase("order-1", paymentId, sku, "42");
        UnityHost.waitForBGThread(activity);
        List<String> messages = UnityHost.unityMessages();
        return messages.subList(before, messages.size());
    }

    private static JSONObject paidPurchase(String message) throws Exception {
        assertTrue(message, message.startsWith(PURCHASED));
        JSONObject json = new JSONObject(message.substring(PURCHASED.length()));
        assertEquals(0, json.getInt("retCode"));
        return json;
    }

    /** Buys sku from a store set to pay, and gives the purchase's token. */
    private String buyPaid(String sku) throws Exception {
        // Leaves the store paying; tearDown sets it back to unpaid.
        BillingClient.setPays(true);
        return paidPurchase(purchase("pay-1", sku).get(0)).getString("token");
    }

    private void consume(String token) throws InterruptedException {
        IabInterface.consume(token);
        UnityHost.waitForBGThread(activity);
    }

    @Test
    public void callsBeforeInitIabBeanDoNothing() throws Exception {
        IabInterface.initialize();
        IabInterface.queryIventory("gem_100");
        IabInterface.purchase("order-1", "pay-1", "gem_100", "42");
        IabInterface.consume("token-1");
        UnityHost.waitForBGThread(activity);

        assertFalse(IabInterface.isInitialized());
        assertFalse(IabInterface.isSupport());
        assertEquals(Arrays.asList(), UnityHost.unityMessages());
    }

    @Test
    public void initializeAndQueryInventory() throws Exception {
        initAndQuery();

        assertEquals(Arrays.asList("GooglePayManager.OnInitializeCallback: true",
                "GooglePayManager.OnQueryIventoryCallback: succ"), UnityHost.unityMessages());
        assertTrue(IabInterface.isInitialized());
        assertTrue(IabInterface.isSupport());
    }

    @Test
    public void purchaseAnswersUnpaidPaidOwnedAndUnknownSkus() throws Exception {
        initAndQuery();

        assertEquals(Arrays.asList(PURCHASED + "{\"retCode\":1}"), purchase("pay-1", "gem_100"));

        BillingClient.setPays(true);
        List<String> paid = purchase("pay-2", "gem_100");
        assertEquals(1, paid.size());
        JSONObject json = paidPurchase(paid.get(0));
        String token = json.getString("token");
        assertTrue(json.getString("sku").contains("gem_100"));
        // The payload is built from purchase's fourth and second arguments, here uid=42 and
        // id=pay-2.
        assertEquals("uid=42&id=pay-2",
                new JSONObject(json.getString("originalJson")).getString("developerPayload"));

        // Buying an owned sku sends two messages: the owned purchase again with the same token,
        // then retCode 7, the already-owned code.
        List<String> owned = purchase("pay-3", "gem_100");
        assertEquals(2, owned.size());
        assertEquals(token, paidPurchase(owned.get(0)).getString("token"));
        assertEquals(PURCHASED + "{\"retCode\":7}", owned.get(1));

        // A sku that queryIventory never listed answers retCode 6.
        assertEquals(Arrays.asList(PURCHASED + "{\"retCode\":6}"), purchase("pay-4", "gem_never_queried"));
        // Consumes the gem_100 bought above, so the static store is empty again for the next test.
        consume(token);
    }

    @Test
    public void consumedSkuCanBeBoughtAgain() throws Exception {
        initAndQuery();
        String token = buyPaid("gem_500");

        consume(token);

        List<String> again = purchase("pay-2", "gem_500");
        assertEquals(1, again.size());
        String newToken = paidPurchase(again.get(0)).getString("token");
        // Consuming removed the old purchase, so the store made a new one with the next number and
        // a new token.
        assertNotEquals(token, newToken);
        consume(newToken);
    }

    @Test
    public void setupDeliversPaidPurchasesNotConsumed() throws Exception {
        initAndQuery();
        String token = buyPaid("gem_500");

        // A second initIabBean sets billing up again, and its messages are in the log with no
        // wait: the unconsumed purchase comes as a delivery just before the init callback.
        IabInterface.initIabBean("base64-key");

        List<String> messages = UnityHost.unityMessages();
        String delivered = messages.get(messages.size() - 2);
        assertTrue(delivered, delivered.startsWith(DELIVERED));
        assertEquals(token, new JSONObject(delivered.substring(DELIVERED.length())).getString("token"));
        assertEquals("GooglePayManager.OnInitializeCallback: true", messages.get(messages.size() - 1));
        consume(token);
    }

    @Test
    public void onDestroyEndsBilling() throws Exception {
        initAndQuery();

        // Walks the lifecycle through to destroy, which reaches the payment bean through
        // MainActivity's forwarding.
        controller.pause().stop().destroy();

        assertFalse(IabInterface.isInitialized());
        assertFalse(IabInterface.isSupport());
    }
}
