/*
 * Runs LauncherUtils' thread checks on Robolectric's main thread with
 * LauncherApplication.isDebuggable forced to true, expecting checkMainThread to pass and
 * checkNotMainThread to throw IllegalStateException.
 */
package dralalio.launcher.util

import dralalio.launcher.core.LauncherApplication
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class LauncherUtilsTest {
    /**
     * The flag is set before each test and put back to false afterwards, so later tests start from
     * a release build.
     */
    @Before
    fun debugBuild() = ReflectionHelpers.setStaticField(LauncherApplication::class.java, "isDebuggable", true)

    @After
    fun releaseBuild() = ReflectionHelpers.setStaticField(LauncherApplication::class.java, "isDebuggable", false)

    @Test
    fun mainThreadCheckPassesOnTheMainThread() {
        LauncherUtils.checkMainThread()
    }

    @Test(expected = IllegalStateException::class)
    fun backgroundCheckFailsOnTheMainThread() {
        LauncherUtils.checkNotMainThread()
    }
}
