/*
 * Checks, under Robolectric, that the remote config built by RemoteConfigHelper leaves
 * DownloadLinker.isUpdateBlocked true. It also checks that a fetch run to completion, followed by
 * new defaults, leaves the version keys unchanged. Finally it checks that InstallInfo maps the
 * current user's serial number back to that user's handle and reports it as the current serial.
 */
package dralalio.launcher.util

import android.os.Looper
import android.os.Process
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.savesystem.RemoteConfigHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.InstallInfo

@RunWith(RobolectricTestRunner::class)
class DownloadLinkerTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun buildIsBlockedByTheRemoteConfigDefaults() {
        val mainViewModel = MainViewModel(context)
        // The view model's remoteConfig is replaced by a freshly built one, so the reads below see
        // only what the helper installs.
        mainViewModel.remoteConfig = RemoteConfigHelper.buildRemoteConfig(mainViewModel)

        // min_version 0 means the build's own expiry date decides, and that date has passed.
        assertEquals(0L, mainViewModel.remoteConfig.getLong("min_version"))
        assertTrue(DownloadLinker.isUpdateBlocked(mainViewModel.remoteConfig))
    }

    @Test
    fun failedFetchAndLaterDefaultsLeaveTheVersionKeysAlone() {
        val mainViewModel = MainViewModel(context)
        mainViewModel.remoteConfig = RemoteConfigHelper.buildRemoteConfig(mainViewModel)
        RemoteConfigHelper.fetchRemoteConfig(mainViewModel)
        // Idling the main looper runs everything the fetch posted back, so its callbacks have
        // finished before the defaults are changed.
        shadowOf(Looper.getMainLooper()).idle()
        // The assertions below expect these later defaults to have no effect: min_version still
        // reads 0 and blacklisted_versions reads empty.
        mainViewModel.remoteConfig.setDefaults(mapOf("min_version" to 1L, "blacklisted_versions" to "1"))

        assertEquals(0L, mainViewModel.remoteConfig.getLong("min_version"))
        assertEquals("", mainViewModel.remoteConfig.getString("blacklisted_versions"))
        assertTrue(DownloadLinker.isUpdateBlocked(mainViewModel.remoteConfig))
    }

    @Test
    fun userSerialsMapBackToTheirUsers() {
        val users = InstallInfo.create(context)
        val serial = users.getSerialNumber(Process.myUserHandle())
        assertEquals(Process.myUserHandle(), users.getUserHandle(serial))
        assertEquals(serial, users.currentSerial)
        // PackageUserKey destructures into package name and serial in declaration order, which the
        // pair comparison checks.
        val (packageName, userId) = PackageUserKey("com.example.mail", serial)
        assertEquals("com.example.mail" to serial, packageName to userId)
    }
}
