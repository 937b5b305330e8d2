/*
 * Connects to Google Play's billing service and runs subscription queries and purchases through
 * it. startSetup binds the service and fills mService and mSetupDone. Until a setup has reported
 * OK, queryInventoryAsync and launchSubscriptionPurchaseFlow throw IllegalStateException.
 * mAsyncOperation is the shared busy mark: flagStartAsync sets it, and each finishing path clears
 * it through flagEndAsync before it calls the listener. A launched purchase keeps its request code
 * and listener, so handleActivityResult, called from the activity's onActivityResult, can turn the
 * returned Intent into an IabResult and a Purchase.
 */
package com.dortedor.filerestore.sub.helper;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import com.android.vending.billing.IInAppBillingService;
import org.json.JSONException;

/**
 * Subscriptions through Google Play's billing service (API 3). One operation runs at a time; a
 * purchase runs until its result reaches handleActivityResult. Listeners run on the main thread.
 */
public class IabHelper {
    /**
     * Play response codes that this class compares against or reports itself; IabResult counts
     * every code other than 0 as a failure.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    /**
     * Key of the response code in Play's Bundles and result Intents; ITEM_TYPE_SUBS goes with each
     * of the three service calls.
     */
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String ITEM_TYPE_SUBS = "subs";

    private final Context mContext;
    private final String mSignatureBase64;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private IInAppBillingService mService;
    /**
     * True only after a setup whose response was OK; a later failed setup sets it back to false.
     */
    private boolean mSetupDone;
    /**
     * Name of the running operation, or null when idle; it also fills the busy exception's
     * message.
     */
    private String mAsyncOperation;
    /**
     * Paired with mPurchaseListener, which is non-null only while a launched purchase waits for
     * its result.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /** The key is the app's public key from the Play Console, kept as given. */
    public IabHelper(Context context, String base64PublicKey) {
        // Keeps the application context, so the helper holds no reference to a passed activity; it
        // supplies the package name and bindService.
        mContext = context.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /** Binds Play's billing service; succeeds once it is connected and supports subscriptions. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Starts as unavailable, so the null binder from the failed-bind fallback below
                // reports code 3 without touching mService.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                if (service != null) {
                    mService = IInAppBillingService.Stub.asInterface(service);
                    try {
                        // Any code other than 0 leaves setup not done; a RemoteException counts as
                        // ERROR (6).
                        response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_SUBS);
                    } catch (RemoteException e) {
                        response = BILLING_RESPONSE_RESULT_ERROR;
                    }
                }
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                listener.onIabSetupFinished(new IabResult(response));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the binder is dropped; mSetupDone keeps its value.
                mService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        // A false return means no connection callback will come, so a null connection is posted
        // instead and the listener still hears back once, with code 3.
        if (!mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            mMainHandler.post(() -> connection.onServiceConnected(null, null));
        }
    }

    /** Hands the owned subscriptions to the listener; none when the query fails. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // Setup is checked before the busy mark is set, so a call made before setup throws without
        // leaving the helper busy.
        checkSetupDone("query inventory");
        flagStartAsync("query inventory");
        mMainHandler.post(() -> {
            Inventory inventory = new Inventory();
            IabResult result;
            try {
                // A null continuation token asks for the first page only, and no further pages are
                // requested.
                Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_SUBS, null);
                int response = owned.getInt(RESPONSE_CODE);
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    // A malformed entry throws JSONException and turns the whole result into
                    // ERROR, but purchases added before it stay in the inventory handed over.
                    for (String data : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
                        inventory.addPurchase(new Purchase(data));
                    }
                }
                result = new IabResult(response);
            } catch (RemoteException | JSONException e) {
                result = new IabResult(BILLING_RESPONSE_RESULT_ERROR);
            }
            // Cleared before the listener runs, so the listener may start another operation.
            flagEndAsync();
            listener.onQueryInventoryFinished(result, inventory);
        });
    }

    /** Starts Play's purchase screen; its result comes back to act's onActivityResult. */
    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
        checkSetupDone("purchase");
        flagStartAsync("purchase");
        try {
            Bundle buy = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_SUBS, "");
            int response = buy.getInt(RESPONSE_CODE);
            // On refusal the mark is released and the listener runs at once on the caller's
            // thread, with Play's code and no purchase.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response), null);
                return;
            }
            PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The busy mark stays set here; only handleActivityResult or a failure inside this
            // method releases it.
            act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR), null);
        }
    }

    /** Takes the result of the running purchase flow; false for any other request. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes return false with no state changed, so a stray result, say code 42
        // while a flow started with 1001 waits, leaves the flow running.
        if (mPurchaseListener == null || requestCode != mRequestCode) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs, so a second result with the same code is ignored and
        // the listener may launch a new purchase.
        mPurchaseListener = null;
        flagEndAsync();
        // RESULT_CANCELED gives USER_CANCELED (1); any other non-OK result or a null Intent gives
        // ERROR (6); otherwise the Intent's own code counts, with OK (0) when it is absent.
        int response = resultCode == Activity.RESULT_CANCELED ? BILLING_RESPONSE_RESULT_USER_CANCELED
                : resultCode != Activity.RESULT_OK || data == null ? BILLING_RESPONSE_RESULT_ERROR
                : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        Purchase purchase = null;
        // OK alone is not enough: the purchase data must be present and hold a productId, or the
        // result becomes ERROR and no Purchase is passed on.
        if (response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            try {
                if (purchaseData != null) purchase = new Purchase(purchaseData);
            } catch (JSONException ignored) {
            }
            if (purchase == null) response = BILLING_RESPONSE_RESULT_ERROR;
        }
        listener.onIabPurchaseFinished(new IabResult(response), purchase);
        return true;
    }

    /**
     * Releases only the busy mark; a waiting purchase listener and request code stay set.
     */
    public void flagEndAsync() {
        mAsyncOperation = null;
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't " + operation + " while " + mAsyncOperation + " runs.");
        }
        mAsyncOperation = operation;
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) throw new IllegalStateException("Billing is not set up: can't " + operation);
    }
}
