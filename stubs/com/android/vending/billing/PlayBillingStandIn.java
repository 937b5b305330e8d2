/*
 * Stand-in for Google Play's billing service. It answers unpaid: subscriptions are supported, nothing
 * is owned, and every purchase comes back without a payment. The buy intent carries the result that
 * Play's purchase screen would return.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.Map;
import org.json.JSONObject;

public class PlayBillingStandIn extends IInAppBillingService.Stub {
    private final Context context;
    private final ArrayList<String> ownedPurchaseData = new ArrayList<>();

    public PlayBillingStandIn(Context context) {
        this.context = context;
    }

    /** Whether the user pays for sku: never here. */
    protected boolean pays(String sku) {
        return false;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return 0;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle owned = new Bundle();
        owned.putInt("RESPONSE_CODE", 0);
        owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(ownedPurchaseData));
        return owned;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent result = new Intent();
        if (pays(sku)) {
            String purchaseData = new JSONObject(Map.of("packageName", packageName, "productId", sku)).toString();
            ownedPurchaseData.add(purchaseData);
            result.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchaseData);
        } else {
            result.putExtra("RESPONSE_CODE", 1);
        }
        Bundle buy = new Bundle();
        buy.putInt("RESPONSE_CODE", 0);
        buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, result,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return buy;
    }
}
