/*
 * Every buy request comes back as canceled by the user, and SKU details and purchase history
 * always fail with code 6, whereas Google Play returns a buy intent or the requested data.
 */
package com.quadano.makeapp.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play's billing service (IInAppBillingService), bound in Robolectric for the billing
 * intent; not the real service. Billing is supported, and it answers unpaid: a buy request is never paid.
 * Only a test's own call puts a purchase among the owned ones (owned), which consumePurchase takes away.
 */
public class UnpaidBillingService extends IInAppBillingService.Stub {
    static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1, RESULT_ERROR = 6, RESULT_ITEM_NOT_OWNED = 8;

    /** Product id to purchase token of each owned one-time purchase. */
    public final Map<String, String> owned = new HashMap<String, String>();

    /** Binds this service for the billing intent, as Google Play would be bound. */
    public void bind(Application application) {
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", "InAppBillingService"), this);
    }

    static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return response(RESULT_USER_CANCELED);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        return response(RESULT_USER_CANCELED);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
        if ("inapp".equals(type)) {
            for (Map.Entry<String, String> purchase : owned.entrySet()) {
                items.add(purchase.getKey());
                data.add("{\"packageName\":\"" + packageName + "\",\"productId\":\"" + purchase.getKey()
                        + "\",\"purchaseState\":0,\"purchaseToken\":\"" + purchase.getValue() + "\"}");
                // Each signature is empty here, whereas Google Play puts a signature of the
                // purchase data in this list.
                signatures.add("");
            }
        }
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.values().remove(purchaseToken) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        return response(RESULT_ERROR);
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return RESULT_ERROR;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
        return response(RESULT_USER_CANCELED);
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return response(RESULT_ERROR);
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return RESULT_OK;
    }
}
