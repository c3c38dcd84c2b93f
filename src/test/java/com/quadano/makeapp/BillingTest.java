/*
 * Drives eventInAppBillingProcess through BillingActivity while an UnpaidBillingService is bound
 * to the application. openBilling sends the prompt, catches the intent that PageHolder started for
 * a result, builds BillingActivity from it and lets the main looper and background work finish.
 * assertAnswered checks that the prompt stays unanswered until the result is delivered back to the
 * holder, and then holds the status while the perc and peso variables hold the amounts.
 */
package com.quadano.makeapp;

import static com.quadano.makeapp.TestApp.prompt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsPromptResult;

import com.quadano.hubphysicalscience.R;
import com.quadano.makeapp.stubs.UnpaidBillingService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class BillingTest extends TestApp {
    final UnpaidBillingService play = new UnpaidBillingService();
    JsPromptResult prompt;
    IntentForResult request;
    BillingActivity billing;

    @Before
    public void bindBilling() {
        play.bind(holder.getApplication());
    }

    void openBilling(String action) {
        prompt = prompt(form, "{method:'eventInAppBillingProcess', pID:'coins', productPerc:'perc',"
                + " productPeso:'peso', amtPerc:'5', amtPeso:'100', action:'" + action + "'}");
        // The billing request is the next activity that PageHolder started for a result; its
        // intent builds BillingActivity.
        request = shadowOf(holder).getNextStartedActivityForResult();
        billing = Robolectric.buildActivity(BillingActivity.class, request.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TestApp.runBackground();
    }

    void assertAnswered(String status, String perc, String peso) {
        assertTrue(billing.isFinishing());
        assertNull(prompt.getStringResult());
        // Delivering the activity's result code and intent to the holder runs onActivityResult,
        // which answers the prompt.
        shadowOf(holder).receiveResult(request.intent, shadowOf(billing).getResultCode(), shadowOf(billing).getResultIntent());
        assertEquals(status, prompt.getStringResult());
        assertEquals(perc, holder.varCollections.get("perc"));
        assertEquals(peso, holder.varCollections.get("peso"));
    }

    @Test
    public void yesIsNeverPaidByTheStandIn() {
        openBilling("consume");
        billing.findViewById(R.id.btnYes).performClick();
        assertAnswered("error", "0", "0");
    }

    @Test
    public void cancelGivesUp() {
        openBilling("consume");
        billing.findViewById(R.id.btnCancel).performClick();
        assertAnswered("error", "0", "0");
    }

    @Test
    public void aCompletedPurchaseSetsTheAmountsAndIsConsumed() {
        // Filling owned ahead of time lets onProductPurchased find a token for "coins"; with
        // "consume" the token is removed, with "keep" it stays.
        play.owned.put("coins", "token-1");
        openBilling("consume");
        billing.onProductPurchased("coins", null);
        assertTrue(play.owned.isEmpty());
        assertAnswered("ok", "5", "100");
    }

    @Test
    public void aPurchaseThatIsNotConsumedStaysOwned() {
        play.owned.put("coins", "token-1");
        openBilling("keep");
        billing.onProductPurchased("coins", null);
        assertEquals("token-1", play.owned.get("coins"));
        assertAnswered("ok", "5", "100");
    }
}
