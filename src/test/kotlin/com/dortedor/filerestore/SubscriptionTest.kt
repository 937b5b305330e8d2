/*
 * Runs MainActivity and Sub7Days under Robolectric against a billing service bound through
 * bindPlayBilling. Each test checks what a screen does with Remote Config values, owned
 * subscriptions and purchase results. Every test begins with the unpaid PlayBillingStandIn from
 * bindUnpaidPlay and may bind a paying one before launching a screen. Results are read from three
 * places: the is_ads value in the FILE_RECOVER preferences, the analytics event names logged under
 * tag FA, and the activities or addresses the app started. A purchase ends only when a test calls
 * completePurchase, which replays the result that the bound service packed into its buy intent.
 */
package com.dortedor.filerestore

import android.app.Activity
import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.Paint
import android.net.Uri
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import com.android.vending.billing.PlayBillingStandIn
import com.dortedor.filerestore.sub.helper.IabHelper
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboIntentSender
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** The jobs of shared/JOBS.md, with the app joined as the start joins it. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {
    /**
     * Read on each use, since Robolectric gives each test a fresh application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Product ids as the app reads them from the config it set up; appStartLoadsTheDefaults pins
     * their values.
     */
    private val free get() = FirebaseConfig.getInstance().config.getString("key_free_inapp")
    private val week get() = FirebaseConfig.getInstance().config.getString("key_week_inapp")
    private val main = MainActivity::class.java.name
    private val sub7 = Sub7Days::class.java.name
    /**
     * The store address the app opens after a paid purchase when a store app can take it.
     */
    private val market = "market://details?id=com.defianttech.diskdigger"

    /** Play's billing service for a user who pays: set to paid here only. */
    private fun paidPlay(vararg paid: String, owned: String? = null) = object : PlayBillingStandIn(app) {
        // pays is true for the listed ids and for owned, so the getBuyIntent call below records
        // owned as bought and getPurchases lists it, e.g. paidPlay(owned = week) makes the weekly
        // subscription show up in the app's inventory query.
        override fun pays(sku: String) = sku in paid || sku == owned
    }.apply { if (owned != null) getBuyIntent(3, app.packageName, owned, "subs", "") }

    /**
     * Passes show as an Intent extra and idles the main looper, so work posted there, such as
     * IabHelper's inventory query, has run before the test looks.
     */
    private fun <T : Activity> launch(type: Class<T>, show: Int = 0): T =
        Robolectric.buildActivity(type, Intent(app, type).putExtra("show", show)).setup().get()
            .also { shadowOf(getMainLooper()).idle() }

    /** Plays Play's purchase screen: the activity gets the result that the buy intent carries. */
    private fun completePurchase(activity: Activity) {
        // The last startIntentSenderForResult call holds the request code and the buy intent; the
        // saved Intent inside carries RESPONSE_CODE and, when paid, INAPP_PURCHASE_DATA.
        val request = shadowOf(activity).lastIntentSenderRequest
        val result = shadowOf((request.intentSender as RoboIntentSender).pendingIntent).savedIntent
        // Always RESULT_OK: a refusal shows only as RESPONSE_CODE 1 in the Intent, which
        // handleActivityResult maps to USER_CANCELED.
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, result)
    }

    private fun tap(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()
    /**
     * Keeps only the event name, the text before the first space of each logged line.
     */
    private fun events() = ShadowLog.getLogsForTag("FA").map { it.msg.substringBefore(' ') }
    /**
     * -1 means the app never wrote the preference.
     */
    private fun isAds() = app.getSharedPreferences("FILE_RECOVER", 0).getInt("is_ads", -1)

    /** Where the app handed on to since last asked; Play's purchase screens left out. */
    private fun started() = generateSequence { shadowOf(app).nextStartedActivity }.filterNot { it.hasExtra("RESPONSE_CODE") }
        .map { it.component?.className ?: it.dataString }.toList().asReversed()

    /**
     * A later bindPlayBilling call replaces the service for screens launched after it.
     */
    @Before
    fun bindUnpaidPlay() = bindPlayBilling(PlayBillingStandIn(app))

    @Test
    fun appStartLoadsTheDefaults() {
        val config = FirebaseConfig.getInstance().config
        // The app holds the library's single instance, so both reads give the same object.
        assertSame(FirebaseRemoteConfig.getInstance(), config)
        assertTrue(config.getBoolean("initSub"))
        assertEquals(listOf("sub_free_trial", "sub_weekly"), listOf(free, week))
    }

    @Test
    fun subscriptionsOffRestartsMain() {
        // Answers false for every boolean key, so initSub is off before the screen is created.
        FirebaseConfig.getInstance().config = object : FirebaseRemoteConfig() {
            override fun getBoolean(key: String) = false
        }
        assertTrue(launch(MainActivity::class.java).isFinishing)
        assertEquals(0, isAds())
        assertEquals(listOf(main), started())
    }

    @Test
    fun offerShowsTheSubscribeButton() {
        val activity = launch(MainActivity::class.java)
        assertEquals("Subscribe", activity.findViewById<TextView>(R.id.buttonSub).text)
        assertEquals(0, isAds())
    }

    @Test
    fun ownedSubscriptionTurnsAdsOff() {
        bindPlayBilling(paidPlay(owned = week))
        assertTrue(launch(MainActivity::class.java).isFinishing)
        assertEquals(1, isAds())
        assertTrue(launch(MainActivity::class.java, show = 1).isFinishing)
        assertEquals(listOf(main), started())

        bindPlayBilling(paidPlay(owned = free))
        // Cleared so that the 1 asserted below can come only from the trial screen's own inventory
        // check.
        app.getSharedPreferences("FILE_RECOVER", 0).edit().clear().commit()
        val trial = launch(Sub7Days::class.java)
        assertEquals(1, isAds())
        assertNull(trial.findViewById(R.id.lnButton))
        assertFalse(trial.isFinishing)
    }

    @Test
    fun billingUnavailableClosesTheScreens() {
        // A null binder fails setup with BILLING_UNAVAILABLE, so all three screens close.
        bindPlayBilling(null)
        assertTrue(launch(MainActivity::class.java).isFinishing)
        assertTrue(launch(MainActivity::class.java, show = 1).isFinishing)
        assertTrue(launch(Sub7Days::class.java).isFinishing)
        assertEquals(listOf(main), started())

        bindPlayBilling(object : PlayBillingStandIn(app) {
            // Bound, yet code 3 from isBillingSupported still fails setup, and is_ads stays
            // unwritten.
            override fun isBillingSupported(apiVersion: Int, packageName: String, type: String) = 3
        })
        assertTrue(launch(Sub7Days::class.java).isFinishing)
        assertEquals(-1, isAds())
    }

    @Test
    fun firstTapBuysTheWeeklySubscription() {
        val unpaid = launch(MainActivity::class.java)
        tap(unpaid, R.id.buttonSub)
        completePurchase(unpaid)
        assertEquals(listOf("clickBuyMain", "PaidFail"), events())
        assertEquals(listOf(sub7), started())

        // Pays for the weekly product only, which is what the first tap buys.
        bindPlayBilling(paidPlay(week))
        val paid = launch(MainActivity::class.java)
        tap(paid, R.id.buttonSub)
        completePurchase(paid)
        assertEquals("PaidSuccess", events().last())
        assertEquals(1, isAds())
        assertEquals(listOf(market), started())
        assertTrue(paid.isFinishing)
    }

    @Test
    fun laterTapsBuyTheFreeSubscription() {
        val unpaid = launch(MainActivity::class.java)
        // The first round buys the weekly product and the second buys the free one, so the event
        // names alternate.
        repeat(2) { tap(unpaid, R.id.buttonSub); completePurchase(unpaid) }
        assertEquals(listOf("clickBuyMain", "PaidFail", "clickFreeMain", "buyFreeFail"), events())

        bindPlayBilling(paidPlay(free))
        val paid = launch(MainActivity::class.java)
        repeat(2) { tap(paid, R.id.buttonSub); completePurchase(paid) }
        assertEquals("buyFreeSuccess", events().last())
        assertEquals(1, isAds())
        // started() was not drained after the unpaid rounds, so this list spans both screens.
        assertEquals(listOf(sub7, sub7, market), started())
        assertTrue(paid.isFinishing)
    }

    @Test
    fun trialOfferBuysTheFreeSubscriptionOrCloses() {
        val trial = launch(Sub7Days::class.java)
        assertEquals(0, isAds())
        tap(trial, R.id.lnButton)
        completePurchase(trial)
        val cancel = trial.findViewById<TextView>(R.id.text_cancel)
        assertTrue(cancel.paintFlags and Paint.UNDERLINE_TEXT_FLAG != 0)
        cancel.performClick()
        assertTrue(trial.isFinishing)
        assertEquals(listOf("buyYearSub2Fail", "ClickCloseMain2"), events())

        // No store app: only the web page opens.
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.defianttech.diskdigger"))
        // With checkActivities(true), starting an Intent that resolves to no activity throws, so
        // only this registered address can open; it is switched on after the tap, before the
        // result.
        shadowOf(app.packageManager).addResolveInfoForIntent(web, ResolveInfo())
        bindPlayBilling(paidPlay(free))
        val paid = launch(Sub7Days::class.java)
        tap(paid, R.id.lnButton)
        shadowOf(app).checkActivities(true)
        completePurchase(paid)
        assertEquals(1, isAds())
        assertEquals("buyYearSub2", events().last())
        assertEquals(listOf(web.dataString), started())
        assertTrue(paid.isFinishing)
    }

    @Test
    fun purchaseBeforeSetupAsksToRetry() {
        // Created but not idled, so setup has not reported yet and the buy call ends in a toast
        // instead of a purchase screen.
        Robolectric.buildActivity(MainActivity::class.java).create().get().buySubscriptionWeekly()
        assertEquals("Please retry in a few seconds.", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        val trial = Robolectric.buildActivity(Sub7Days::class.java).create().get()
        trial.launchSubTrial()
        assertEquals("Please retry in a few seconds.", ShadowToast.getTextOfLatestToast())
        // Idling lets setup finish, and the same tap then reaches the purchase screen.
        shadowOf(getMainLooper()).idle()
        tap(trial, R.id.lnButton)
        assertNotNull(shadowOf(trial).lastIntentSenderRequest)
    }

    @Test
    fun onlyTheHelpersRequestCodeEndsThePurchase() {
        val activity = launch(MainActivity::class.java)
        tap(activity, R.id.buttonSub)
        // 42 is not the launched flow's request code, so no result event is logged and the flow
        // keeps waiting.
        shadowOf(activity).callOnActivityResult(42, Activity.RESULT_CANCELED, null)
        assertEquals(listOf("clickBuyMain"), events())
        completePurchase(activity)
        assertEquals(listOf("clickBuyMain", "PaidFail"), events())
    }

    @Test
    fun backDoesNothing() {
        val activity = launch(MainActivity::class.java)
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun onePurchaseFlowRunsAtATime() {
        val trial = launch(Sub7Days::class.java)
        trial.launchSubTrial()
        // The first flow holds the busy mark until its result arrives.
        assertThrows(IabHelper.IabAsyncInProgressException::class.java) { trial.launchSubTrial() }
        completePurchase(trial)
        // The mark is free again; this third flow is never completed, so only one result event is
        // logged.
        trial.launchSubTrial()
        assertEquals(listOf("buyYearSub2Fail"), events())
    }

    @Test
    fun anotherProductIsNoPayment() {
        val activity = launch(MainActivity::class.java)
        tap(activity, R.id.buttonSub)
        // The data names a product other than the one bought and has no RESPONSE_CODE, so the code
        // defaults to OK; the app still counts it as unpaid.
        val other = Intent().putExtra("INAPP_PURCHASE_DATA", """{"productId":"other"}""")
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, other)
        assertEquals(listOf("clickBuyMain", "PaidFail"), events())
        assertEquals(listOf(0, emptyList<String>()), listOf(isAds(), started()))
        assertFalse(activity.isFinishing)
    }
}
