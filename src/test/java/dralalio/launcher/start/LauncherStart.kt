package dralalio.launcher.start

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.ui.HomeActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import unnamed.ItemProvider
import java.io.File
import java.time.Duration

/**
 * The start command (README "Start"), not a test of the suite: plays the host. A phone with a few
 * installed apps, the HOME intent to HomeActivity, the window laid out at phone size; then the
 * first start as a new user meets it. Prints what each screen shows and saves target/start-*.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LauncherStart {
    private val context = RuntimeEnvironment.getApplication()
    private val apps = listOf("Calendar", "Camera", "Clock", "Mail", "Maps", "Music", "Notes", "Phone")

    private fun install(label: String) {
        // "Mail" becomes the package "com.example.mail", and its activity is
        // "com.example.mail.Main".
        val pkg = "com.example." + label.lowercase()
        val appInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        val activity = ActivityInfo().apply {
            packageName = pkg; name = "$pkg.Main"; nonLocalizedLabel = label; applicationInfo = appInfo; exported = true
        }
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg; applicationInfo = appInfo; activities = arrayOf(activity); firstInstallTime = 1000
        })
        // The LauncherActivityInfo is built by reflection around a LauncherActivityInfoInternal
        // for the current user.
        val info = ReflectionHelpers.callConstructor(LauncherActivityInfo::class.java,
            ClassParameter.from(Context::class.java, context),
            ClassParameter.from(LauncherActivityInfoInternal::class.java, LauncherActivityInfoInternal(activity, null, Process.myUserHandle())))
        // Registering it with the shadow LauncherApps lets the launcher's activity list include
        // the app, next to the package manager entry above.
        shadowOf(context.getSystemService(LauncherApps::class.java)).addActivity(Process.myUserHandle(), info)
    }

    /** Runs the main looper and draws frames, as the display would, so animations run to their end. */
    private fun settle(activity: HomeActivity, ms: Long = 1500) {
        // The loop runs on wall-clock time, while each pass advances the looper clock by 20 ms.
        // With at least 5 ms of sleep per pass, 1500 ms gives at most 300 passes, so up to 6 s of
        // looper time.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            // Runs every main-looper task and animation frame due within the next 20 ms of
            // paused-looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            draw(activity)
            Thread.sleep(5)
        }
    }

    /** Views removed while their animation ran, whose animation has since been cleared: no frame shows them. */
    private fun dropFinishedDisappearingViews(view: View) {
        if (view !is ViewGroup) return
        // This is read by reflection. It is nullable because the field may be null on a group that
        // never removed a child with an animation.
        val disappearing = ReflectionHelpers.getField<ArrayList<View>?>(view, "mDisappearingChildren")
        disappearing?.removeAll { it.animation == null }
        for (i in 0 until view.childCount) dropFinishedDisappearingViews(view.getChildAt(i))
    }

    private fun draw(activity: HomeActivity): Bitmap {
        val root = activity.window.decorView
        val width = root.resources.displayMetrics.widthPixels
        val height = root.resources.displayMetrics.heightPixels
        // The qualifiers 360dp x 640dp at xhdpi (2x) make this 720 x 1280 px. Layout is forced,
        // because nothing else measures the window between frames.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, width, height)
        // a frame's drawing time, which the display's frame callback would set
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis())
        dropFinishedDisappearingViews(root)
        // At 4 bytes per pixel, a 720 x 1280 frame takes about 3.7 MB; one is made for every pass
        // of settle.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        return bitmap
    }

    private fun texts(view: View, out: MutableList<String> = ArrayList()): List<String> {
        // A view that is not VISIBLE is skipped together with all its children, so only what the
        // screen shows is listed.
        if (view.visibility != View.VISIBLE) return out
        if (view is TextView && view.text.isNotBlank()) out.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
        return out
    }

    private fun show(activity: HomeActivity, name: String) {
        val bitmap = draw(activity)
        val mainViewModel = LauncherApplication[context]
        println("== $name (screen ${mainViewModel.screenManager.currentScreenId})")
        val toolbarShown = activity.findViewById<View>(R.id.toolbar_box).isShown
        println("toolbar: " + if (toolbarShown) activity.findViewById<TextView>(R.id.toolbar_text)?.text else "(hidden)")
        println("fab: " + if (activity.findViewById<View>(R.id.large_fab).isShown) "shown" else "(hidden)")
        mainViewModel.screenManager.screenAdapter.homeScreenItems.forEach {
            println("  row " + it.javaClass.simpleName + ((it as? ItemProvider)?.item?.label?.let { label -> ": $label" } ?: ""))
        }
        println("on screen: " + texts(activity.window.decorView).joinToString(" | "))
        // The path is relative to the working directory. The target directory must already exist,
        // or opening the stream throws FileNotFoundException.
        val file = File("target/start-$name.png")
        // PNG is lossless, so the quality argument of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: ${file.absolutePath}")
    }

    @Test
    fun start() {
        apps.forEach(::install)
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val activity = Robolectric.buildActivity(HomeActivity::class.java, home).setup().visible().get()
        settle(activity)
        show(activity, "1-first-start")

        // The new user accepts the terms; the launcher imports the apps and offers its favourites.
        activity.findViewById<View>(R.id.button_positive)?.performClick()
        // The longer settle leaves room for the app import that follows the click.
        settle(activity, 3000)
        show(activity, "2-favourites")

        // The user picks three favourites and confirms with the FAB: the home screen shows them.
        val list = activity.findViewById<ViewGroup>(R.id.recycler_view)
        for (label in listOf("Mail", "Maps", "Notes")) {
            (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { label in texts(it) }?.performClick()
            settle(activity, 300)
        }
        activity.findViewById<View>(R.id.large_fab)?.performClick()
        settle(activity)
        show(activity, "3-home")

        // A swipe up on the desktop (a finger drawn up across its list, past its end) opens all apps.
        val at = IntArray(2).also { list.getLocationInWindow(it) }
        val x = at[0] + list.width / 2f
        val fromY = at[1] + list.height * 0.8f
        val down = SystemClock.uptimeMillis()
        // The loop sends 12 events from one down time: DOWN at step 0, MOVE at steps 1 to 10, UP
        // at step 11. Each step moves 5% of the list height upwards, so on a 1000 px list the
        // finger goes from y 800 to y 250.
        for (step in 0..11) {
            val action = when (step) { 0 -> MotionEvent.ACTION_DOWN; 11 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, fromY - step * list.height * 0.05f, 0))
            // About one frame passes between events, which gives the gesture a velocity.
            settle(activity, 16)
        }
        settle(activity)
        show(activity, "4-all-apps")

        // The FAB of all apps opens search; the user types a query.
        activity.findViewById<View>(R.id.large_fab)?.performClick()
        settle(activity)
        // Passing false only fills in the query; it is not submitted.
        activity.findViewById<SearchView>(R.id.toolbar_search_view).setQuery("ma", false)
        settle(activity)
        show(activity, "5-search")
    }
}
