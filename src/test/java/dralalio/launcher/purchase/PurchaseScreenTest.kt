/*
 * Robolectric test of PurchaseProActivity once a purchase comes back unpaid. Each test starts with
 * a fresh view model and cleared BillingClient test state, cachedUpdateBlocked set to false, and
 * the shop URL preference pointing at this instance's ShopServer. The test waits for loading,
 * opens the screen and presses primary_button. It then waits for a launched SKU, for purchaseState
 * to become BOUGHT_NOTHING and for the button to show again, and finally checks that entitlements
 * are not Pro. Every wait steps the looper and the spring animations together.
 */
package dralalio.launcher.purchase

import android.os.Looper
import android.os.SystemClock
import android.preference.PreferenceManager
import android.view.View
import com.android.billingclient.api.BillingClient
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.util.DownloadLinker
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import shopstub.ShopServer
import unnamed.PurchaseHelper.PurchaseState

/** The Pro screen's state after a purchase answer, with the products the billing stand-in lists. */
@RunWith(RobolectricTestRunner::class)
class PurchaseScreenTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Started when the instance is built; JUnit makes one instance per test, so each test has its
     * own server, stopped in clear.
     */
    private val shop = ShopServer().start()

    @Before
    fun reset() {
        ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)
        BillingClient.clearTestState()
        // The test begins behind the expiry check.
        ReflectionHelpers.setStaticField(DownloadLinker::class.java, "cachedUpdateBlocked", false)
        // commit writes synchronously, so the URL is stored before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("dralalio.launcher.key.SHOP_URL", shop.baseUrl).commit()
    }

    /** Robolectric terminates the application after each test: the view model is let go first (see PurchaseTest). */
    @After
    fun clear() {
        ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)
        shop.stop()
        BillingClient.clearTestState()
    }

    /** The screen's springs get no frames under Robolectric: one frame per step, as in PurchaseTest. */
    private fun waitUntil(check: () -> Boolean) {
        // The handler is looked up once per wait, then given a frame at the current uptime in
        // every round.
        val springs = ReflectionHelpers.callStaticMethod<Any>(Class.forName("androidx.dynamicanimation.animation.AnimationHandler"), "getInstance")
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            ReflectionHelpers.callInstanceMethod<Any>(springs, "doAnimationFrame", ClassParameter.from(Long::class.javaPrimitiveType!!, SystemClock.uptimeMillis()))
            if (check()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    @Test
    fun anUnpaidAnswerShowsTheButtonsAgain() {
        val mainViewModel = LauncherApplication[context]
        waitUntil { mainViewModel.launcherState.isLoaded }
        val activity = Robolectric.buildActivity(PurchaseProActivity::class.java).setup().get()
        // The button is pressed only once the in-app product has loaded and the button is actually
        // shown.
        waitUntil { activity.iapProduct != null && activity.findViewById<View>(R.id.primary_button)?.isShown == true }

        activity.findViewById<View>(R.id.primary_button).performClick()
        waitUntil { BillingClient.launchedSkus.isNotEmpty() }
        waitUntil {
            // purchaseState is read by reflection; both conditions must hold in the same round.
            ReflectionHelpers.getField<PurchaseState>(activity, "purchaseState") == PurchaseState.BOUGHT_NOTHING &&
                activity.findViewById<View>(R.id.primary_button)?.isShown == true
        }
        assertFalse(mainViewModel.purchaseManager.entitlements.isPro())
    }
}
