/*
 * Keeps the game's billing connection alive for the activity's lifetime. It creates and binds the
 * connection on create, passes the buy screen's result back to it by request code, and unbinds it
 * on destroy.
 */
package dev.obbetra.jhz.lovelotus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import dev.obbetra.jhz.lovelotus.InAppBilling.InAppBillingConnection;

public class AppActivity extends Activity {
    static final int PURCHASE_REQUEST_CODE = 10001;

    /*
    The game's side reaches the connection here to call purchase and getProductDetails.
     */
    InAppBillingConnection _inAppBilling;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _inAppBilling = new InAppBillingConnection(this, PURCHASE_REQUEST_CODE);
        _inAppBilling.bind();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results under the code given to the connection come from its buy screen. Other
        // results go to Activity's default handling.
        if (requestCode == PURCHASE_REQUEST_CODE) {
            _inAppBilling.handlePurchaseCompleted(resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        _inAppBilling.unbind();
        super.onDestroy();
    }
}
