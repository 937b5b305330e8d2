package com.dortedor.filerestore

import android.content.ComponentName
import android.content.Intent
import android.os.IBinder
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.vending.billing.PlayBillingStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The host's part: binding Google Play's billing service reaches service (none when null). */
fun bindPlayBilling(service: IBinder?) = shadowOf(RuntimeEnvironment.getApplication())
    .setComponentNameAndServiceForBindServiceForIntent(
        Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
        ComponentName("com.android.vending", "InAppBillingService"), service)

/**
 * The app's start, left out of the test run: Robolectric creates AppFile from the manifest and
 * launches MainActivity with the Play billing stand-in bound, then prints the screen's texts.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    private fun texts(view: View): List<CharSequence> = when (view) {
        is TextView -> listOf(view.text)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun start() {
        ShadowLog.stream = System.out
        bindPlayBilling(PlayBillingStandIn(RuntimeEnvironment.getApplication()))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("Screen: " + texts(activity.window.decorView))
        println("Finishing: ${activity.isFinishing}; handed on to: ${shadowOf(activity).nextStartedActivity}")
    }
}
