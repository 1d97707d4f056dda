/*
 * Stand-in for the game's native side under Robolectric: on a device the game's C++ library answers
 * InAppBillingConnection's native purchaseSuccess() and purchaseFailed(). This shadow prints which
 * of the two the game was told and keeps the calls in told.
 */
package dev.obbetra.jhz.lovelotus;

import dev.obbetra.jhz.lovelotus.InAppBilling.InAppBillingConnection;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(InAppBillingConnection.class)
public class ShadowInAppBillingConnection {
    public static final List<String> told = new ArrayList<>();

    @Implementation
    public void purchaseSuccess() {
        tell("purchaseSuccess");
    }

    @Implementation
    public void purchaseFailed() {
        tell("purchaseFailed");
    }

    static void tell(String call) {
        System.out.println("game told: " + call);
        told.add(call);
    }
}
