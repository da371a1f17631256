/*
 * Builds a Billing on a Robolectric application, where Play Billing cannot connect. It checks that
 * status explains the failure, that buying reports the product as unavailable, and that ownership
 * is never reported as true.
 */
package app.syretec.pip.billing

import android.app.Activity
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BillingTest {
    @Test fun supporterPurchaseStaysUnpaidAndSaysWhy() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val owned = mutableListOf<Boolean>()
        val billing = Billing(activity.application) { owned += it }
        billing.connect()
        // Runs everything queued on the main looper so the work started by connect() has finished
        // before status is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(billing.status, billing.status!!.startsWith("Play Billing unavailable"))
        billing.buy(activity)
        assertEquals("Product not available", billing.status)
        assertTrue(owned.none { it })
    }
}
