package dev.obbetra.jhz.lovelotus;

import static dev.obbetra.jhz.lovelotus.GameStart.describe;
import static dev.obbetra.jhz.lovelotus.GameStart.launch;
import static dev.obbetra.jhz.lovelotus.GameStart.settle;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.PlayStoreBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingTest {
    static final String TEA = "dev.obbetra.jhz.lovelotus.lotus_tea";

    PlayStoreBillingService play;

    @Before
    public void bindPlayStore() throws Exception {
        // told is static, so without clearing it, calls from earlier tests would reach these
        // equality checks.
        ShadowInAppBillingConnection.told.clear();
        play = new PlayStoreBillingService(RuntimeEnvironment.getApplication());
    }

    static Intent paid(String purchaseToken) {
        return new Intent().putExtra("INAPP_PURCHASE_DATA", PlayStoreBillingService.purchaseData(TEA, purchaseToken));
    }

    @Test
    public void startFetchesDetailsOfConfiguredDishes() throws Exception {
        AppActivity activity = launch().get();
        // getProductDetails is keyed by dish id, and a dish it does not know gives null.
        assertTrue(describe(activity._inAppBilling.getProductDetails("lotus_tea")).contains("title=Lotus tea"));
        assertNull(activity._inAppBilling.getProductDetails("no_such_dish"));
    }

    @Test
    public void leftoverPurchasesAreConsumedOnConnect() throws Exception {
        // A purchase already owned before launch must be consumed while the connection starts,
        // which leaves owned empty.
        play.owned.put("leftover", TEA);
        launch();
        assertTrue(play.owned.isEmpty());
    }

    @Test
    public void purchaseOpensBuyScreenWithRequestCode() throws Exception {
        AppActivity activity = launch().get();
        activity._inAppBilling.purchase("lotus_tea");
        settle();
        assertEquals(AppActivity.PURCHASE_REQUEST_CODE, shadowOf(activity).getLastIntentSenderRequest().requestCode);
    }

    @Test
    public void paidPurchaseIsConsumedAndTellsSuccess() throws Exception {
        AppActivity activity = launch().get();
        // The purchase is added only after launch, so start-up consumption cannot remove it; only
        // the paid result can.
        play.owned.put("paid", TEA);
        shadowOf(activity).callOnActivityResult(AppActivity.PURCHASE_REQUEST_CODE, Activity.RESULT_OK, paid("paid"));
        assertTrue(play.owned.isEmpty());
        assertEquals(singletonList("purchaseSuccess"), ShadowInAppBillingConnection.told);
    }

    @Test
    public void destroyUnbinds() throws Exception {
        launch().pause().stop().destroy();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void failedPurchasesTellFailure() throws Exception {
        // Five failures are expected in order: an unknown dish, an already owned product, the
        // unpaid buy screen, a result without data, and a paid result whose token is not owned, so
        // consuming it fails.
        AppActivity activity = launch().get();
        activity._inAppBilling.purchase("no_such_dish");
        settle();
        play.owned.put("unconsumed", TEA);
        activity._inAppBilling.purchase("lotus_tea");
        settle();
        // No buy screen has opened yet, because the store refused both earlier purchases without a
        // BUY_INTENT.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        play.owned.clear();
        activity._inAppBilling.purchase("lotus_tea");
        settle();
        play.answerBuyScreen(activity);
        shadowOf(activity).callOnActivityResult(AppActivity.PURCHASE_REQUEST_CODE, Activity.RESULT_OK, null);
        shadowOf(activity).callOnActivityResult(AppActivity.PURCHASE_REQUEST_CODE, Activity.RESULT_OK, paid("not owned"));
        assertEquals(asList("purchaseFailed", "purchaseFailed", "purchaseFailed", "purchaseFailed", "purchaseFailed"),
                ShadowInAppBillingConnection.told);
    }
}
