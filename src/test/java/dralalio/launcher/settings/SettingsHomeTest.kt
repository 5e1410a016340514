package dralalio.launcher.settings

import android.app.WallpaperColors
import android.app.WallpaperInfo
import android.app.WallpaperManager
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import dralalio.launcher.R
import dralalio.launcher.WallpaperManagerShadow
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.notification.NotificationListener
import dralalio.launcher.ui.HomeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import unnamed.FeedsTest.Companion.installApp
import unnamed.InfoItem
import unnamed.ItemInfoHsi
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/** Settings reach the home screen, and a wallpaper already set gives its colours at start. */
@RunWith(RobolectricTestRunner::class)
class SettingsHomeTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Robolectric terminates the application after each test: the database may still be opening in the
     * background then, and closing it there deadlocks inside Room, so the view model is let go first. */
    @After
    fun closeNothingOnTeardown() = ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)

    /**
     * Cleared before each test too, so an earlier test's view model is not reused.
     */
    @Before
    fun forgetViewModel() {
        ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)
    }

    /** The launcher has no notification access here; a listener another test connected is let go as the system does. */
    @Before
    fun noNotificationAccess() = Robolectric.buildService(NotificationListener::class.java).get().onListenerDisconnected()

    /**
     * Up to 500 rounds of 10 ms, about 5 s. The main looper is drained each round before check
     * runs.
     */
    private fun waitUntil(check: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /** An app imported by the first start, setup completed, then the HOME intent. */
    private fun startHome(): MainViewModel {
        // installApp from FeedsTest puts one launchable app in place for the first start to
        // import.
        installApp(context, "com.example.mail", "Mail")
        val mainViewModel = LauncherApplication[context]
        waitUntil { mainViewModel.launcherState.loader?.finished?.value == true }
        mainViewModel.launcherState.loader!!.completeSetup()
        Robolectric.buildActivity(HomeActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup()
        shadowOf(Looper.getMainLooper()).idle()
        return mainViewModel
    }

    @Test
    fun switchesInSettingsChangeTheHomeScreenAtOnce() {
        val mainViewModel = startHome()
        // The first saved item becomes a favourite. The home screen shows it as an ItemInfoHsi
        // once the change reaches it, hence the wait.
        mainViewModel.feedManager.pinnedFeedData.add(mainViewModel.saveStore.getItems(mainViewModel).first())
        val home = mainViewModel.screenManager.homeScreen
        waitUntil { home.mutableItems.any { it is ItemInfoHsi } }
        // Dots are on and the launcher has no notification access: the home screen asks for it.
        assertTrue(home.mutableItems.any { it is InfoItem && it.infoType == 1 })

        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val list = settings.findViewById<LinearLayout>(R.id.settings_list)
        // Each switch's tag is its preference key, and one click toggles it.
        list.findViewWithTag<SwitchCompat>("dralalio.launcher.key.HIDE_DESKTOP_LABELS").performClick()
        list.findViewWithTag<SwitchCompat>("dralalio.launcher.key.NOTIFICATION_DOTS").performClick()
        // A single drain is enough: the home screen changes while it stays open, without being
        // rebuilt.
        shadowOf(Looper.getMainLooper()).idle()

        // The favourite's label is hidden (state bit 4) and the notification access card is gone.
        assertTrue(home.mutableItems.filterIsInstance<ItemInfoHsi>().all { it.state and 4 == 4 })
        assertFalse(home.mutableItems.any { it is InfoItem && it.infoType == 1 })
    }

    @Test
    @Config(shadows = [BlueWallpaper::class])
    fun aWallpaperAlreadySetGivesTheColoursAtStart() {
        val mainViewModel = startHome()
        // The colours are worked out off the main thread. Once they match, the LiveData must hold
        // the same primary colour.
        waitUntil { mainViewModel.wallpaper.colorScheme.primaryColor == BLUE }
        assertEquals(BLUE, mainViewModel.wallpaper.colorSchemeLiveData.value?.primaryColor)
    }

    /** The device's wallpaper is a blue picture; otherwise as the suite's WallpaperManagerShadow. */
    @Implements(WallpaperManager::class)
    class BlueWallpaper : WallpaperManagerShadow() {
        @Implementation
        override fun getWallpaperId(which: Int) = 7

        /**
         * The reported primary colour is BLUE, which the colour scheme is expected to take over
         * unchanged.
         */
        @Implementation
        override fun getWallpaperColors(which: Int) = WallpaperColors(Color.valueOf(BLUE), null, null)
    }

    /**
     * Native graphics makes Bitmap encode and decode real pixels, which the artwork colour depends
     * on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = [MuzeiWallpaper::class])
    fun theMuzeiWallpaperGivesTheColoursOfItsArtwork() {
        val artwork = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(ARTWORK) }
        // PNG is lossless, so every pixel of the 8x8 bitmap decodes back to ARTWORK.
        val png = ByteArrayOutputStream().also { artwork.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // The supplier builds a new stream on each open, so the artwork can be read more than
        // once.
        shadowOf(context.contentResolver).registerInputStreamSupplier(Uri.parse("content://com.google.android.apps.muzei/artwork")) { ByteArrayInputStream(png) }
        val mainViewModel = startHome()
        // The expected colour is the artwork's, not the red of the drawable under the live
        // wallpaper.
        waitUntil { mainViewModel.wallpaper.colorScheme.primaryColor == ARTWORK }
    }

    /** Muzei is the live wallpaper, with no colours of its own, over a red picture. */
    @Implements(WallpaperManager::class)
    class MuzeiWallpaper : WallpaperManagerShadow() {
        @Implementation
        override fun getWallpaperInfo(): WallpaperInfo {
            // allocateInstance creates a WallpaperInfo without running a constructor, so every
            // field is unset until mService is filled next.
            val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
            val info = unsafe.javaClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, WallpaperInfo::class.java)
            // Only the service's package name is given, the one part of WallpaperInfo this
            // wallpaper is identified by.
            ReflectionHelpers.setField(info, "mService", ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "net.nurik.roman.muzei" } })
            return info as WallpaperInfo
        }

        @Implementation
        override fun getDrawable() = ColorDrawable(Color.RED)
    }

    companion object {
        /**
         * 0xFF... literals are Long in Kotlin. toInt() keeps the same ARGB bits, including full
         * alpha.
         */
        private const val BLUE = 0xFF1E5AA0.toInt()
        private const val ARTWORK = 0xFF9898A8.toInt()
    }
}
