/*
 * Robolectric tests of the Pro purchase screen. Before each test the view model and BillingClient
 * test state are cleared, a lifetime in-app product and a yearly subscription are registered, and
 * cachedUpdateBlocked is reset to null. openScreen waits for the launcher to load, then builds
 * PurchaseProActivity. The tests cover opening the screen through PurchaseProActivity.start, an
 * update prompt replacing the purchase while the build check blocks, a purchase that passes the
 * ShopServer check and reaches BillingClient, and a recorded purchase that turns on Pro. Each
 * waitUntil round idles the main looper and hands the spring handler one frame.
 */
package dralalio.launcher.purchase

import android.animation.ValueAnimator
import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.util.DownloadLinker
import java.time.Duration
import kotlinx.coroutines.Job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import shopstub.ShopServer

/** The Pro purchase screen through PurchaseProActivity, PurchaseHelper and PurchaseManager. */
@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * These ids are used both to register the test products and in the assertions on launched SKUs
     * and shop checks.
     */
    private val iap = "1.iap.pro.lifetime"
    private val sub = "3.sub.pro.yearly"

    /** Robolectric terminates the application after each test: the database may still be opening in the
     * background then, and closing it there deadlocks inside Room, so the view model is let go first. */
    @After
    fun closeNothingOnTeardown() = ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)

    @Before
    fun reset() {
        ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)
        BillingClient.clearTestState()
        // SkuDetails parses the product id, type and price from this JSON.
        BillingClient.addTestProduct(SkuDetails("""{"productId":"$iap","type":"inapp","price":"9,99 €"}"""))
        BillingClient.addTestProduct(SkuDetails("""{"productId":"$sub","type":"subs","price":"4,99 €","freeTrialPeriod":"P1W"}"""))
        // Reset to null before every test; only the purchase test switches it to false.
        blockedBuild(null)
    }

    @After
    fun clear() = BillingClient.clearTestState()

    /** null: the check decides from the Remote Config defaults; false: the test begins behind it. */
    private fun blockedBuild(value: Boolean?) =
        ReflectionHelpers.setStaticField(DownloadLinker::class.java, "cachedUpdateBlocked", value)

    /**
     * The screen's spring animations get no frames under Robolectric here, so the test hands
     * their handler one frame per step, as the display would.
     */
    private fun springFrame() {
        val springs = ReflectionHelpers.callStaticMethod<Any>(Class.forName("androidx.dynamicanimation.animation.AnimationHandler"), "getInstance")
        ReflectionHelpers.callInstanceMethod<Any>(springs, "doAnimationFrame", ClassParameter.from(Long::class.javaPrimitiveType!!, SystemClock.uptimeMillis()))
    }

    /**
     * describe is only called on timeout, so the diagnostic text is built only when a wait fails.
     */
    private fun waitUntil(describe: () -> String = { "" }, check: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            springFrame()
            if (check()) return
            Thread.sleep(10)
        }
        fail("timed out " + describe())
    }

    /** The ids of the views on screen, for a failure message. */
    private fun viewIds(view: View): List<String> = listOfNotNull(
        if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null) +
        if (view is ViewGroup) (0 until view.childCount).flatMap { viewIds(view.getChildAt(it)) } else emptyList()

    private fun openScreen(): PurchaseProActivity {
        val mainViewModel = LauncherApplication[context]
        waitUntil { mainViewModel.launcherState.isLoaded }
        return Robolectric.buildActivity(PurchaseProActivity::class.java).setup().get()
    }

    @Test
    fun proCommandOpensThePurchaseScreen() {
        val mainViewModel = LauncherApplication[context]
        waitUntil { mainViewModel.launcherState.isLoaded }
        // A plain activity stands as the caller; the started intent is read back from its shadow.
        val home = Robolectric.buildActivity(Activity::class.java).setup().get()
        PurchaseProActivity.start(mainViewModel, home)
        assertEquals(PurchaseProActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun blockedBuildShowsTheUpdatePrompt() {
        val activity = openScreen()
        waitUntil { activity.iapProduct != null }
        // The blocking check runs here, so a dialog appears and nothing reaches BillingClient.
        activity.buyIap()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(ShadowDialog.getLatestDialog())
        assertTrue(BillingClient.launchedSkus.isEmpty())
    }

    @Test
    fun purchaseGoesThroughTheShopCheckAndTheBillingClientWhichAnswersUnpaid() {
        blockedBuild(false)
        // The try/finally stops the server even when an assertion fails.
        val shop = ShopServer().start()
        try {
            // commit stores the shop URL synchronously, before the screen opens.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("dralalio.launcher.key.SHOP_URL", shop.baseUrl).commit()
            val activity = openScreen()
            waitUntil({ "views " + viewIds(activity.rootView) + " ready " + LauncherApplication[context].purchaseManager.isBillingReady +
                " scope " + LauncherApplication[context].coroutineContext[Job]?.isActive +
                " activity scope " + activity.coroutineContext[Job]?.isActive +
                " state " + ReflectionHelpers.getField<Any>(activity, "purchaseState") + " started " + ReflectionHelpers.getField<Any>(activity, "started") +
                " handler " + ReflectionHelpers.getField<Any?>(activity, "stateHandler") +
                " article alpha " + activity.findViewById<View>(R.id.pro_article)?.alpha +
                " title alpha " + activity.findViewById<View>(R.id.pro_title)?.alpha +
                " logo y " + activity.findViewById<View>(R.id.logo)?.translationY +
                " laid out " + (activity.findViewById<View>(R.id.logo)?.parent as? View)?.isLaidOut +
                " animator scale " + ValueAnimator.getDurationScale() }) {
                // The screen is ready once both the title and primary_button exist; until then,
                // the describe text reports views, scopes, state and animation values.
                activity.findViewById<View>(R.id.pro_title) != null && activity.findViewById<View>(R.id.primary_button) != null
            }
            assertNotNull(activity.iapProduct)
            assertNotNull(activity.subProduct)

            activity.buyIap()
            waitUntil { BillingClient.launchedSkus.contains(iap) }
            // Exactly one shop check, for the lifetime product with the value shown, must precede
            // the billing launch.
            assertEquals(listOf(iap to "168"), shop.checked.toList())
            shadowOf(Looper.getMainLooper()).idle()
            // The billing answer is unpaid, so the purchase must not unlock Pro.
            assertFalse(LauncherApplication[context].purchaseManager.entitlements.isPro())
        } finally {
            shop.stop()
        }
    }

    @Test
    fun purchaseRecordedByTheTestUnlocksPro() {
        val mainViewModel = LauncherApplication[context]
        waitUntil { mainViewModel.launcherState.isLoaded }
        assertFalse(mainViewModel.purchaseManager.entitlements.isPro())
        // Records a purchase for the lifetime product with purchaseState 0.
        BillingClient.recordTestPurchase(Purchase(
            """{"productId":"$iap","purchaseToken":"token-1","purchaseTime":1600000000000,"orderId":"GPA.1","purchaseState":0}""", ""))
        // isPro is asserted right after refreshPurchases with no wait, so the refresh must update
        // entitlements before it returns.
        mainViewModel.purchaseManager.refreshPurchases()
        assertTrue(mainViewModel.purchaseManager.entitlements.isPro())

        val activity = openScreen()
        // With Pro owned, the screen is expected to show card_view.
        waitUntil { activity.findViewById<View>(R.id.card_view) != null }
    }
}
