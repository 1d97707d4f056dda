/*
 * Stand-in for Google Play's in-app billing service under Robolectric, not the Play Store: a small
 * catalogue of the store's products, the purchases owned, and a buy screen that takes no payment.
 * It never records a purchase by itself; only test code puts one into owned.
 */
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreBillingService extends IInAppBillingService.Stub {
    static final int OK = 0, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    final Application _application;
    final Map<String, JSONObject> _products = new HashMap<>();
    /** Purchase token to product id. */
    public final Map<String, String> owned = new HashMap<>();

    /** Sells the store's products and answers the billing service's bind intent in this application. */
    public PlayStoreBillingService(Application application) throws JSONException {
        _application = application;
        sell("dev.obbetra.jhz.lovelotus.lotus_tea", "Lotus tea", "A pot of lotus flower tea", 990000, "EUR");
        sell("dev.obbetra.jhz.lovelotus.lotus_root_soup", "Lotus root soup", "A bowl of lotus root soup", 2490000, "EUR");
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), this);
    }

    void sell(String productId, String title, String description, long priceAmountMicros, String currency) throws JSONException {
        _products.put(productId, new JSONObject()
                .put("productId", productId)
                .put("type", "inapp")
                .put("price", String.format(Locale.US, "%.2f %s", priceAmountMicros / 1e6, currency))
                .put("price_amount_micros", priceAmountMicros)
                .put("price_currency_code", currency)
                .put("title", title)
                .put("description", description));
    }

    public static String purchaseData(String productId, String purchaseToken) {
        try {
            return new JSONObject().put("productId", productId).put("purchaseToken", purchaseToken).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static Bundle response(int responseCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", responseCode);
        return bundle;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (_products.containsKey(productId)) details.add(_products.get(productId).toString());
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!_products.containsKey(sku)) return response(ITEM_UNAVAILABLE);
        if (owned.containsValue(sku)) return response(ITEM_ALREADY_OWNED);
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
        Bundle bundle = response(OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(_application, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // continuationToken is ignored and all owned purchases come in one page. Only
        // INAPP_PURCHASE_DATA_LIST is filled, with productId and purchaseToken alone. Google
        // Play's service also returns the item and signature lists and fuller purchase data.
        ArrayList<String> purchases = new ArrayList<>();
        for (Map.Entry<String, String> purchase : owned.entrySet()) {
            purchases.add(purchaseData(purchase.getValue(), purchase.getKey()));
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }

    /** The buy screen last opened by the activity takes no payment: it answers RESULT_CANCELED. */
    public void answerBuyScreen(Activity activity) {
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
    }
}
