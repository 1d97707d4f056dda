/*
 * The start command, under Robolectric: it does the device's and the game's part and no more.
 *   mvn test -Dtest=GameStart -Ddishes=lotus_tea,lotus_root_soup,no_such_dish
 * It binds the Play Store stand-in, launches AppActivity, then for each dish prints what
 * getProductDetails gives and buys it; the stand-in's buy screen answers unpaid.
 */
package dev.obbetra.jhz.lovelotus;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;

import dev.obbetra.jhz.lovelotus.InAppBilling.ProductData;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import rx.plugins.RxJavaHooks;

@RunWith(RobolectricTestRunner.class)
public class GameStart {
    /** RxJava work scheduled on the io and computation threads and not yet done. */
    static final AtomicInteger pending = new AtomicInteger();

    static {
        RxJavaHooks.setOnScheduleAction(action -> {
            pending.incrementAndGet();
            return () -> {
                try {
                    action.call();
                } finally {
                    pending.decrementAndGet();
                }
            };
        });
    }

    /** Runs the main looper until no RxJava work is left, for ten seconds at most. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 1000 && (pending.get() > 0 || !shadowOf(Looper.getMainLooper()).isIdle()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static ActivityController<AppActivity> launch() throws InterruptedException {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).create().start().resume();
        settle();
        return controller;
    }

    static String describe(ProductData productData) throws IllegalAccessException {
        if (productData == null) return "null";
        StringBuilder text = new StringBuilder();
        for (Field field : ProductData.class.getDeclaredFields()) {
            if (field.isSynthetic()) continue;
            field.setAccessible(true);
            text.append(field.getName()).append('=').append(field.get(productData)).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        PlayStoreBillingService play = new PlayStoreBillingService(RuntimeEnvironment.getApplication());
        ActivityController<AppActivity> controller = launch();
        AppActivity activity = controller.get();
        for (String dish : System.getProperty("dishes", "").split(",")) {
            System.out.println(dish + ": " + describe(activity._inAppBilling.getProductDetails(dish)));
            ShadowActivity.IntentSenderRequest screen = shadowOf(activity).getLastIntentSenderRequest();
            activity._inAppBilling.purchase(dish);
            settle();
            if (shadowOf(activity).getLastIntentSenderRequest() != screen) play.answerBuyScreen(activity);
        }
        controller.pause().stop().destroy();
        System.out.println("billing service connections unbound: "
                + shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}
