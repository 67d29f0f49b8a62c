/*
 * Robolectric tests of the billing message flow: messages such as COMMERCE_CHECK_AVAILABLE,
 * COMMERCE_PRODUCT_INFO_REQUEST and COMMERCE_PURCHASE are checked by the native lines they
 * produce. Each test launches the activity with the billing bind action either bindable or not.
 * Purchases open the store's buy screen for result with request code 10001, and the test answers
 * that screen with a chosen result code and intent. After each test the billing service's product
 * table is cleared and HORQUE_GOOGLE_BILLING is restored.
 */
package com.privera.android.horque;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.frequency;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.vending.billing.StandInBillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * The analytic line sent when billing setup fails; tests count it among all calls to check
     * that it is sent exactly once.
     */
    private static final String INIT_ERROR = "native ANALYTIC_EVENT \"iab_error\" \"type\" \"billing_initialization_error\"";
    private final int billing = HorqueGameSwitches.HORQUE_GOOGLE_BILLING;

    @After
    public void tearDown() {
        HorqueGameSwitches.HORQUE_GOOGLE_BILLING = billing;
        StandInBillingService.clear();
    }

    private ActivityController<HorqueActivity> launch(boolean bindable) {
        Start.prepareDevice();
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        // With bindable false the billing bind action is declared unbindable before launch, so the
        // setup made at launch fails.
        if (!bindable) app.declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        return Start.launch(new Intent(Intent.ACTION_MAIN));
    }

    private static List<String> send(String name, Object... args) {
        // Clears earlier calls, sends, and settles so posted callbacks run; the result then holds
        // only this message's native calls.
        ShadowNativeBindings.take();
        NativeBindings.SendJavaMessage(name, args);
        Start.settle();
        return ShadowNativeBindings.take();
    }

    private static String checkAvailable() {
        return send("COMMERCE_CHECK_AVAILABLE").get(0);
    }

    /** Starts a purchase of "gems": its id goes back first and the store's buy screen opens. */
    private static String purchase(HorqueActivity a) {
        List<String> lines = send("COMMERCE_PURCHASE", "gems");
        assertEquals(1, lines.size());
        // Strips the surrounding result quote marks to get the purchase id; for example, result
        // "abc" gives abc.
        String id = lines.get(0).substring("result \"".length(), lines.get(0).length() - 1);
        // Peeked rather than taken, so answer() can still consume this started screen.
        ShadowActivity.IntentForResult buy = Shadows.shadowOf(a).peekNextStartedActivityForResult();
        assertEquals("com.android.vending.billing.PURCHASE", buy.intent.getAction());
        // The purchase id travels as the developer payload, which lets the store's reply be
        // matched to the purchase.
        assertEquals(asList(10001, "gems", id), asList(buy.requestCode,
                buy.intent.getStringExtra("sku"), buy.intent.getStringExtra("developerPayload")));
        return id;
    }

    private static List<String> answer(HorqueActivity a, int resultCode, Intent data) {
        ShadowActivity shadow = Shadows.shadowOf(a);
        // Takes the pending started activity, so each answer goes to the buy screen that is still
        // open.
        shadow.callOnActivityResult(shadow.getNextStartedActivityForResult().requestCode, resultCode, data);
        Start.settle();
        return ShadowNativeBindings.take();
    }

    private static List<String> canceled(String id, boolean error, boolean busy) {
        // A failed purchase produces two lines: the cancel with its error and busy flags, then the
        // purchasing-error analytic event.
        return asList("native COMMERCE_PURCHASE_CANCELED \"" + id + "\" " + error + " " + busy,
                "native ANALYTIC_EVENT \"iab_error\" \"type\" \"billing_purchasing_error\"");
    }

    @Test
    public void productsAndPurchasesGoThroughTheBillingService() {
        // The product is registered before launch; the info request asks for 2 SKUs but reports
        // only "gems", the one that exists.
        StandInBillingService.putProduct("gems", "$1.99");
        HorqueActivity a = launch(true).get();
        assertEquals("native COMMERCE_CHECK_AVAILABLE_COMPLETED true", checkAvailable());
        assertEquals(asList("native COMMERCE_PRODUCT_INFO_REQUEST_COMPLETED \"gems\" \"$1.99\""),
                send("COMMERCE_PRODUCT_INFO_REQUEST", 2, "gems", "coins"));

        // While the buy screen is up the helper is busy: the second request is canceled at once,
        // and its id, the only one kept, is the one the user's cancel reports.
        purchase(a);
        List<String> second = send("COMMERCE_PURCHASE", "gems");
        String id = second.get(0).substring("result \"".length(), second.get(0).length() - 1);
        assertEquals("native COMMERCE_PURCHASE_CANCELED \"" + id + "\" true true", second.get(1));
        assertEquals(asList("native COMMERCE_PURCHASE_CANCELED \"" + id + "\" false false",
                "native ANALYTIC_EVENT \"iab_error\" \"type\" \"purchasing_cancelled\" \"response\" \"-1005:User cancelled\""),
                answer(a, Activity.RESULT_CANCELED, null));

        id = purchase(a);
        // RESPONSE_CODE 4 from the store counts as a failure: the purchase is canceled with error
        // true and busy false.
        assertEquals(canceled(id, true, false),
                answer(a, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 4)));

        // The store's answer carries the right payload, but with no billing key its signature
        // cannot be checked, so the purchase is refused.
        id = purchase(a);
        Intent bought = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gems\",\"developerPayload\":\"" + id + "\",\"purchaseToken\":\"t\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
        assertEquals(canceled(id, true, false), answer(a, Activity.RESULT_OK, bought));
    }

    @Test
    public void withNoServiceToBindBillingStaysInBadStateUntilSetUp() {
        launch(false);
        // Setup fails at launch and reports INIT_ERROR once; in this bad state, check-available
        // answers false and the product and purchase requests report bad-state events.
        assertEquals(1, frequency(ShadowNativeBindings.calls(), INIT_ERROR));
        assertEquals("native COMMERCE_CHECK_AVAILABLE_COMPLETED false", checkAvailable());
        assertEquals(asList("native ANALYTIC_EVENT \"iab_error\" \"type\" \"product_request_bad_state\""),
                send("COMMERCE_PRODUCT_INFO_REQUEST", 1, "gems"));
        List<String> lines = send("COMMERCE_PURCHASE", "gems");
        String id = lines.get(0).substring("result \"".length(), lines.get(0).length() - 1);
        // The purchase still returns an id first, then the bad-state event, then a cancel with
        // error true and busy false.
        assertEquals(asList("native ANALYTIC_EVENT \"iab_error\" \"type\" \"purchase_bad_state\"",
                "native COMMERCE_PURCHASE_CANCELED \"" + id + "\" true false"), lines.subList(1, 3));

        // The same failure again is not reported again.
        assertEquals(emptyList(), send("VERIFY_GOOGLE_IABHELPER"));
        // Once binding is allowed again, VERIFY sets billing up without any output, and
        // check-available then answers true.
        Shadows.shadowOf(InstrumentationRegistry.getInstrumentation()).getUnbindableActions().clear();
        assertEquals(emptyList(), send("VERIFY_GOOGLE_IABHELPER"));
        assertEquals("native COMMERCE_CHECK_AVAILABLE_COMPLETED true", checkAvailable());
    }

    @Test
    public void withBillingOnEachResumeChecksTheSetUpOnceUnpaused() {
        // With the switch on, each resume also verifies the billing setup.
        HorqueGameSwitches.HORQUE_GOOGLE_BILLING = 1;
        ActivityController<HorqueActivity> c = launch(false);
        // The check after the resume failed as onCreate's setup did, and stayed quiet.
        assertEquals(1, frequency(ShadowNativeBindings.calls(), INIT_ERROR));
        // While the activity is paused, a VERIFY with binding allowed again does not set billing
        // up; only the resume, after a settle, does.
        c.pause();
        Shadows.shadowOf(InstrumentationRegistry.getInstrumentation()).getUnbindableActions().clear();
        send("VERIFY_GOOGLE_IABHELPER");
        assertEquals("native COMMERCE_CHECK_AVAILABLE_COMPLETED false", checkAvailable());
        c.resume();
        Start.settle();
        assertEquals("native COMMERCE_CHECK_AVAILABLE_COMPLETED true", checkAvailable());
    }
}
