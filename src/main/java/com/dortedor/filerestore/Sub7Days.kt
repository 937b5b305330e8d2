/*
 * Shows a subscription offer only to users who hold neither of two configured purchases, and
 * records the result as the "is_ads" integer in the "FILE_RECOVER" preferences. onCreate opens the
 * preferences and analytics, then starts billing setup. If setup succeeds, an async inventory
 * query either sets is_ads to 1 and sets no layout, or sets it to 0 and shows the offer screen.
 * The offer button starts the purchase flow, whose result returns through onActivityResult to the
 * billing helper, which then calls the purchase listener. A failed setup closes the activity.
 */
package com.dortedor.filerestore

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.firebase.analytics.FirebaseAnalytics
import com.dortedor.filerestore.sub.helper.IabHelper
import com.dortedor.filerestore.sub.helper.IabResult
import com.dortedor.filerestore.sub.helper.Inventory
import com.dortedor.filerestore.sub.helper.Purchase

class Sub7Days : AppCompatActivity() {
    protected lateinit var firebaseAnalytics: FirebaseAnalytics

    protected lateinit var sharedPreferences: SharedPreferences
    protected lateinit var editor: SharedPreferences.Editor

    /**
     * Null until initSubscriptions runs; the callbacks, launchSubTrial and onActivityResult all
     * read it from here.
     */
    var mBillingHelper: IabHelper? = null




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The editor is created once and reused by every callback, each of which calls apply after
        // writing is_ads.
        sharedPreferences = getSharedPreferences("FILE_RECOVER", Context.MODE_PRIVATE)
        editor = sharedPreferences.edit()

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        initSubscriptions()
    }

    private fun initSubscriptions() {
        // compute your public key and store it in base64EncodedPublicKey
        var str =
            "YOUR_BASE64_ENCODED_PUBLIC_KEY"
        // The helper is assigned before startSetup because the setup callback reads it back
        // through mBillingHelper to query inventory.
        mBillingHelper = IabHelper(this, str)

        try {
            mBillingHelper!!.startSetup(
                object : IabHelper.OnIabSetupFinishedListener {
                    override fun onIabSetupFinished(result: IabResult?) {
                        // The !! throws if the helper passes a null result.
                        if (result!!.isFailure) {
                            // Oh noes, there was a problem.
                            finish()
                        } else{
                            mBillingHelper!!.queryInventoryAsync(object :
                                IabHelper.QueryInventoryFinishedListener {
                                override fun onQueryInventoryFinished(
                                    result: IabResult?,
                                    inventory: Inventory?
                                ) {
                                    // Owning either SKU read from FirebaseConfig counts as
                                    // subscribed, so is_ads becomes 1 and the offer layout is
                                    // never inflated.
                                    if (inventory!!.hasPurchase(FirebaseConfig.getInstance().config.getString("key_free_inapp")) ||
                                        inventory.hasPurchase(FirebaseConfig.getInstance().config.getString("key_week_inapp"))){
                                        editor.putInt("is_ads", 1)
                                        editor.apply()
                                    } else{

                                        editor.putInt("is_ads", 0)
                                        editor.apply()
                                        //init
                                        setContentView(R.layout.sub7days)

                                        val textCancel = findViewById<TextView>(R.id.text_cancel)
                                        // OR-ing in the underline flag keeps the view's existing
                                        // paint flags.
                                        textCancel.paintFlags =
                                            textCancel.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                                        // finish only schedules the close, so the analytics event
                                        // after it still runs in this click.
                                        findViewById<TextView>(R.id.text_cancel).setOnClickListener {
                                            finish()
                                            firebaseAnalytics.logEvent(
                                                "ClickCloseMain2",
                                                Bundle().apply { putString("closeMain2", "clickCloseMain2") })
                                        }
                                        // launchSubTrial declares IabAsyncInProgressException, so
                                        // a tap during another billing operation is caught here
                                        // and only printed.
                                        findViewById<LinearLayout>(R.id.lnButton).setOnClickListener {
                                            try {
                                                launchSubTrial()
                                            } catch (e: IabHelper.IabAsyncInProgressException) {
                                                e.printStackTrace()
                                            }
                                        }
                                    }

                                }

                            })

                        }
                    }
                })
        } catch (e: IabHelper.IabAsyncInProgressException) {
            // The exception is only printed, so the activity stays open without the offer layout.
            e.printStackTrace()
        }

    }


    /**
     * Declared so that the button handler in initSubscriptions must catch an async-in-progress
     * error.
     */
    @Throws(IabHelper.IabAsyncInProgressException::class)
    fun launchSubTrial() {
        try {
            // Request code 1001 lets handleActivityResult in onActivityResult match the returned
            // purchase. A null helper skips the call.
            mBillingHelper?.launchSubscriptionPurchaseFlow(
                this, FirebaseConfig.getInstance().config.getString("key_free_inapp"), 1001,
                object : IabHelper.OnIabPurchaseFinishedListener {
                    override fun onIabPurchaseFinished(result: IabResult?, info: Purchase?) {
                        // On failure only an event is logged and the activity stays open, so the
                        // user can tap the button again.
                        if (result!!.isFailure) {
                            firebaseAnalytics.logEvent(
                                "buyYearSub2Fail",
                                Bundle().apply { putString("buyYearSub2Fail", "buyYearSub2Fail") })
                        } else{
                            // Only a purchase whose SKU equals key_free_inapp sets is_ads; any
                            // other SKU leaves the screen unchanged.
                            if (info!!.sku == FirebaseConfig.getInstance().config.getString("key_free_inapp")) {
                                editor.putInt("is_ads", 1)
                                editor.apply()
                                firebaseAnalytics.logEvent(
                                    "buyYearSub2",
                                    Bundle().apply { putString("buyYearSub2", "buyYearSub2") })

                                // Open the Play Store app, falling back to the web page
                                try {
                                    // The market: scheme needs a store app to handle it. If none
                                    // exists, ActivityNotFoundException sends the same id to the
                                    // https page instead.
                                    startActivity(
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=" + "com.defianttech.diskdigger")
                                        )
                                    )
                                } catch (e: ActivityNotFoundException) {
                                    startActivity(
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=" + "com.defianttech.diskdigger")
                                        )
                                    )
                                }
                                // Closes the offer after the store page is launched, so returning
                                // does not show it again.
                                finish()
                            }
                        }
                    }
                }
            )
        } catch (e: IllegalStateException) {
            // An IllegalStateException from the launch shows a retry hint. flagEndAsync then ends
            // the helper's pending async operation so a later tap can start a new flow.
            Toast.makeText(this, "Please retry in a few seconds.", Toast.LENGTH_SHORT).show()
            mBillingHelper!!.flagEndAsync()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // If the helper is null, this returns early and skips super. Otherwise the Boolean tells
        // whether the billing helper consumed this result.
        val billingHandlerResult = mBillingHelper?.handleActivityResult(requestCode, resultCode, data) ?: return
        if (!billingHandlerResult) {
            // Results that billing did not claim go to the default handling.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
