/*
 * Connects an Activity to the in-app billing service, loads the product list described in a JSON
 * config, and runs one-off purchases that are consumed right away. After construction, bind()
 * starts the connection. Once the service connects, product details are fetched into _products and
 * any purchases still owned are consumed. purchase() looks a config key up in _products, asks the
 * service for a buy intent on an io thread and launches it on the main thread. The outcome comes
 * back through handlePurchaseCompleted, which consumes the purchase and reports to native code
 * through purchaseSuccess or purchaseFailed.
 */
package dev.obbetra.jhz.lovelotus.InAppBilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.schedulers.Schedulers;

public class InAppBillingConnection {
    /**
     * Cleared by unbind; bind and every purchase flow go through this reference.
     */
    Activity _activity;
    /**
     * Its items map config keys to item data whose id is the store product id. Stays null if
     * loading fails in the constructor.
     */
    ConfigurationLoader.Data _config;

    /**
     * Set when the service connects and cleared on disconnect; unbind treats non-null as a live
     * connection.
     */
    IInAppBillingService _service;
    String _packageName;
    ServiceConnection _serviceConnection;

    /**
     * Keyed by config key, not by product id, so callers use the names from the config file.
     * Filled on the main thread as fetched products arrive.
     */
    Map<String, ProductData> _products = new HashMap<>(10);

    /**
     * Passed to startIntentSenderForResult so the Activity can match the purchase result it later
     * receives.
     */
    int _purchaseRequestCode;

    public InAppBillingConnection(Activity activity, int purchaseRequestCode) {
        _activity = activity;
        _packageName = _activity.getPackageName();
        _purchaseRequestCode = purchaseRequestCode;

        // The callbacks read _config, which is assigned further down; this works because callbacks
        // can only fire after bind(), which follows construction.
        _serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                _service = IInAppBillingService.Stub.asInterface(binder);

                // Fetching and consuming are two separate subscriptions, so a failure in one does
                // not stop the other.
                fetchProducts()
                        .retryWhen(InAppBillingConnection.this::withRetry)
                        .subscribe(this::storeProduct, InAppBillingConnection::logError);

                // Consumes every purchase still owned when the connection opens, including one
                // whose consume failed in handlePurchaseCompleted, so those items can be bought
                // again.
                purchasedTokenList()
                        .doOnNext(InAppBillingConnection::logConsumeToken)
                        .map(this::consumeToken)
                        .retryWhen(InAppBillingConnection.this::withConsumeRetry)
                        .subscribe(InAppBillingConnection::logConsumed, InAppBillingConnection::logConsumeError);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                _service = null;
            }

            // Links a fetched product to every config key whose item id matches its productId. Two
            // keys sharing an id get the same ProductData, and a product matching no key is
            // dropped.
            void storeProduct(ProductData productData) {
                for (Map.Entry<String, ConfigurationLoader.ItemData> entry : _config.items.entrySet()) {
                    if (entry.getValue().id.equals(productData.productId))
                        _products.put(entry.getKey(), productData);
                }
            }

            // Returns the service's response code, where 0 means consumed. Exceptions.propagate
            // rethrows a RemoteException unchecked, which fails the stream so retryWhen can
            // resubscribe; the trailing return only satisfies the compiler.
            Integer consumeToken(String purchaseToken) {
                try {
                    return _service.consumePurchase(3, _packageName, purchaseToken);
                } catch (RemoteException e) {
                    Exceptions.propagate(e);
                }
                return -1;
            }
        };

        try {
            // On IOException or JSONException the stack trace is printed and _config stays null.
            _config = new ConfigurationLoader().load(activity, "sdkbox_config.json");
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    public void bind() {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The explicit package is needed because Android rejects implicit intents passed to
        // bindService.
        serviceIntent.setPackage("com.android.vending");
        _activity.bindService(serviceIntent, _serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbind() {
        // Unbinds only while a service is connected, so after onServiceDisconnected this is
        // skipped.
        if (_service != null) {
            _activity.unbindService(_serviceConnection);
        }
        _activity = null;
    }

    /**
     * Both branches report their result asynchronously, so no result callback runs before purchase
     * returns.
     */
    public void purchase(String dishId) {
        if (_products.containsKey(dishId)) {
            // Any non-zero RESPONSE_CODE or exception along the chain ends in onPurchaseError.
            // Only the intent launch switches back to the main thread, because it needs the
            // Activity.
            Observable.just(_products.get(dishId))
                    .observeOn(Schedulers.io())
                    .map(this::requestBuyIntent)
                    .doOnNext(InAppBillingConnection::logPurchaseResponse)
                    .doOnNext(this::checkResponseCode)
                    .map(InAppBillingConnection::getBuyIntent)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(this::startPurchaseFlow)
                    .subscribe(InAppBillingConnection::logPurchaseCompleted, this::onPurchaseError);
        } else {
            // Unknown key, which includes every key while products are still loading:
            // purchaseFailed runs on the main thread after a 10 ms delay.
            Observable.just(0)
                    .delay(10, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::handleFailure, InAppBillingConnection::logError);
        }
    }

    /**
     * Returns null for a key not in _products, which includes every key before the fetch finishes.
     * Logging the map size shows whether fetching has completed.
     */
    public ProductData getProductDetails(String dishId) {
        ProductData productData = _products.containsKey(dishId) ? _products.get(dishId) : null;
        Log.d("iab", String.format("getProductDetails [%d]: %s %s %s",
                _products.size(),
                dishId,
                productData == null ? "" : productData.productId,
                productData == null ? "" : productData.title));
        return productData;
    }

    /**
     * Success needs RESULT_OK plus purchase data whose token consumes with response 0. A cancelled
     * flow, a missing extra or malformed JSON reports failure.
     */
    public void handlePurchaseCompleted(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            final String purchaseDataJson = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
            boolean purchased = false;
            if (purchaseDataJson != null) {
                try {
                    JSONObject purchaseData = new JSONObject(purchaseDataJson);
                    String purchaseToken = purchaseData.getString("purchaseToken");
                    // The consume call runs synchronously on the calling thread.
                    purchased = _service.consumePurchase(3, _packageName, purchaseToken) == 0;
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (RemoteException e) {
                    e.printStackTrace();
                    // The purchase itself went through, so this still reports success; the
                    // unconsumed token is consumed when purchasedTokenList runs on the next
                    // connection.
                    purchased = true;
                }
            }
            if (purchased) {
                Log.d("iab", "item purchased");
                purchaseSuccess();
            } else {
                Log.d("iab", "item purchase failed");
                purchaseFailed();
            }
        } else {
            Log.d("iab", "item purchase failed");
            purchaseFailed();
        }
    }

    /**
     * Queries owned "inapp" purchases and emits each purchase token. There is no scheduler switch,
     * so the first query runs on the subscribing thread. A non-zero response fails the stream,
     * while an entry without a readable token is dropped by the null filter.
     */
    final Observable<String> purchasedTokenList() {
        Log.d("iab", "purchasedTokenList");
        return Observable.just(0)
                .map(this::requestPurchases)
                .doOnNext(this::checkPurchasesResponse)
                .map(InAppBillingConnection::getPurchaseDataList)
                .doOnNext(InAppBillingConnection::logPurchasedDataList)
                .flatMap(Observable::from)
                .map(InAppBillingConnection::getPurchaseToken)
                .filter(InAppBillingConnection::isNotNull);
    }

    /**
     * Emits one ProductData per SKU detail returned for the config's item ids. retry(3)
     * resubscribes only the steps above it, so a failing service call is retried up to three more
     * times at once. A non-zero response code or a malformed detail string comes after it and
     * fails the stream, leaving recovery to the caller's retryWhen.
     */
    final Observable<ProductData> fetchProducts() {
        return Observable.just(0)
                .observeOn(Schedulers.io())
                .map(this::collectItemIds)
                .doOnNext(InAppBillingConnection::logItemList)
                .map(InAppBillingConnection::toItemIdBundle)
                .map(this::requestSkuDetails)
                .retry(3)
                .doOnNext(InAppBillingConnection::logSkuDetailsResponse)
                .doOnNext(this::checkSkuResponse)
                .map(InAppBillingConnection::getDetailsList)
                .flatMap(Observable::from)
                .map(InAppBillingConnection::parseProductData)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(InAppBillingConnection::logProduct);
    }

    /**
     * Adapts purchaseFailed to the onNext signature used by the unknown-key branch of purchase.
     */
    void handleFailure(Integer ignored) {
        purchaseFailed();
    }

    Bundle requestBuyIntent(ProductData productData) {
        try {
            // An empty string is sent as the developer payload.
            return _service.getBuyIntent(3, _packageName, productData.productId, productData.type, "");
        } catch (RemoteException e) {
            Exceptions.propagate(e);
        }
        return null;
    }

    static void logPurchaseResponse(Bundle buyIntentBundle) {
        final int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
        Log.d("iab", "purchase response: " + responseCode);
    }

    /**
     * A non-zero code is thrown as ResponseCodeError through Exceptions.propagate, so getBuyIntent
     * is skipped and the error handler runs.
     */
    void checkResponseCode(Bundle buyIntentBundle) {
        final int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
        if (responseCode != 0) {
            Exceptions.propagate(new ResponseCodeError(responseCode));
        }
    }

    static PendingIntent getBuyIntent(Bundle buyIntentBundle) {
        return buyIntentBundle.getParcelable("BUY_INTENT");
    }

    /**
     * Runs once the buy intent has been launched; the user's decision arrives later as an Activity
     * result.
     */
    static void logPurchaseCompleted(PendingIntent ignored) {
        Log.d("iab", "purchase completed");
    }

    /**
     * The empty fill-in Intent and zero flags leave the launched intent unchanged.
     */
    void startPurchaseFlow(PendingIntent buyIntent) {
        try {
            _activity.startIntentSenderForResult(buyIntent.getIntentSender(), _purchaseRequestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Exceptions.propagate(e);
        }
    }

    void onPurchaseError(Throwable e) {
        e.printStackTrace();
        purchaseFailed();
    }

    /**
     * The parameter is ignored. Collects each config item's id in map iteration order, repeating
     * an id if two keys share it.
     */
    ArrayList collectItemIds(Integer i) {
        ArrayList<String> items = new ArrayList<>();
        for (ConfigurationLoader.ItemData item : _config.items.values()) {
            items.add(item.id);
        }
        return items;
    }

    static void logItemList(ArrayList ids) {
        Log.d("iab", "item list: " + ids.toString());
    }

    /**
     * ITEM_ID_LIST is the key from which the SKU-details call reads the ids.
     */
    static Bundle toItemIdBundle(ArrayList itemList) {
        Bundle queryItemsBundle = new Bundle();
        queryItemsBundle.putStringArrayList("ITEM_ID_LIST", itemList);
        return queryItemsBundle;
    }

    Bundle requestSkuDetails(Bundle queryItemsBundle) {
        try {
            return _service.getSkuDetails(3, _packageName, "inapp", queryItemsBundle);
        } catch (RemoteException e) {
            Exceptions.propagate(e);
        }
        return null;
    }

    static void logSkuDetailsResponse(Bundle skuDetailsBundle) {
        final int responseCode = skuDetailsBundle.getInt("RESPONSE_CODE");
        Log.d("iab", "getSkuDetails response: " + responseCode);
    }

    void checkSkuResponse(Bundle skuDetailsBundle) {
        final int responseCode = skuDetailsBundle.getInt("RESPONSE_CODE");
        if (responseCode != 0) {
            Exceptions.propagate(new ResponseCodeError(responseCode));
        }
    }

    static ArrayList<String> getDetailsList(Bundle skuDetailsBundle) {
        return skuDetailsBundle.getStringArrayList("DETAILS_LIST");
    }

    /**
     * Each field is read with a required getter, so a detail missing any field raises
     * JSONException. That exception fails the whole fetch instead of skipping one product.
     */
    static ProductData parseProductData(String skuDetails) {
        ProductData productData = new ProductData();

        try {
            JSONObject object = new JSONObject(skuDetails);
            productData.productId = object.getString("productId");
            productData.type = object.getString("type");
            productData.price = object.getString("price");
            productData.priceCurrencyCode = object.getString("price_currency_code");
            productData.priceAmountMicros = object.getLong("price_amount_micros");
            productData.title = object.getString("title");
            productData.description = object.getString("description");
        } catch (JSONException e) {
            Exceptions.propagate(e);
        }

        return productData;
    }

    static void logProduct(ProductData productData) {
        Log.d("iab", String.format("product: id=%s title=%s price=%s type=%s",
                productData.productId, productData.title, productData.price, productData.type));
    }

    Bundle requestPurchases(Integer i) {
        try {
            // A null continuation token asks for the first page of owned purchases.
            return _service.getPurchases(3, _packageName, "inapp", null);
        } catch (RemoteException e) {
            Exceptions.propagate(e);
        }

        return null;
    }

    void checkPurchasesResponse(Bundle purchasesBundle) {
        final int responseCode = purchasesBundle.getInt("RESPONSE_CODE");
        if (responseCode != 0) {
            Exceptions.propagate(new ResponseCodeError(responseCode));
        }
    }

    static ArrayList<String> getPurchaseDataList(Bundle purchasesBundle) {
        return purchasesBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
    }

    static void logPurchasedDataList(ArrayList purchasedDataList) {
        Log.d("iab", "Purchased data list: " + purchasedDataList);
    }

    /**
     * Returns null instead of throwing, so one malformed entry is filtered out without ending the
     * stream.
     */
    static String getPurchaseToken(String purchaseDataJson) {
        try {
            JSONObject purchaseData = new JSONObject(purchaseDataJson);
            return purchaseData.getString("purchaseToken");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    static Boolean isNotNull(String s) { return s != null; }

    static void logConsumeToken(String purchaseToken) { Log.d("iab", "Consume purchase: " + purchaseToken); }

    static void logError(Throwable throwable) { throwable.printStackTrace(); }

    static void logConsumed(Integer result) { Log.d("iab", "Purchase consumed"); }

    static void logConsumeError(Throwable throwable) { Log.d("iab", "Purchase have not been consumed: " + throwable.getMessage()); }

    /**
     * Pairs each error with a number from 1 to 5, which allows at most five retries. Each retry is
     * paced by fetchRetryDelay's timer.
     */
    Observable withRetry(Observable<? extends Throwable> o) { return o.zipWith(Observable.range(1,5), InAppBillingConnection::retryCount) .flatMap(InAppBillingConnection::fetchRetryDelay); }

    /**
     * Same cap of five retries as withRetry, but spaced by consumeRetryDelay. Each resubscription
     * repeats the getPurchases query, so consuming restarts from the first owned token.
     */
    Observable withConsumeRetry(Observable<? extends Throwable> o) { return o.zipWith(Observable.range(1,5), InAppBillingConnection::retryCountConsume) .flatMap(InAppBillingConnection::consumeRetryDelay); }

    static Integer retryCount(Throwable throwable, Integer retry) { return retry; }

    static Integer retryCountConsume(Throwable throwable, Integer retry) { return retry; }

    /**
     * Waits a fixed one second before each retry, whatever the retry number.
     */
    static Observable fetchRetryDelay(Integer retry) { Log.d("iab", "Fetch products encounter exception, retry after " + retry + " seconds"); return Observable.timer(1, TimeUnit.SECONDS); }

    /**
     * Waits retry seconds, so the five retries come after 1, 2, 3, 4 and 5 seconds, 15 seconds of
     * waiting in all.
     */
    static Observable consumeRetryDelay(Integer retry) { Log.d("iab", "Consume purchases encounter exception, retry after " + retry + " seconds"); return Observable.timer(retry, TimeUnit.SECONDS); }

    /**
     * Carries a non-zero RESPONSE_CODE out of a check step. The error handlers only print or log
     * it.
     */
    private class ResponseCodeError extends Exception {
        public int responseCode;
        public ResponseCodeError(int responseCode) { this.responseCode = responseCode; }
    }

    /**
     * Declared native, so their bodies come through JNI from a loaded native library.
     */
    public native void purchaseSuccess();
    public native void purchaseFailed();
}
