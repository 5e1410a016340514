/*
 * Drives the stream screen under Robolectric, with the launcher's static view model reset before
 * and after each test. One test seeds post 7 in the Room database and lists its id in the launcher
 * preferences, leaves the update flag at its default, and expects that cached post next to post
 * -1. The other forces cachedUpdateBlocked to false, points the stream URL at a local
 * StreamServer, and expects posts 1 to 3, the poll's options and a vote counted on both sides.
 * Both tests go through openStream, and both poll with waitUntil, because posts arrive from
 * background work.
 */
package dralalio.launcher.stream

import android.os.Looper
import android.preference.PreferenceManager
import androidx.lifecycle.ViewModelProvider
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.util.DownloadLinker
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import streamstub.StreamServer
import unnamed.PostEntity

/** The stream screen: cached posts behind the expiry check, the stub backend past it. */
@RunWith(RobolectricTestRunner::class)
class StreamTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Robolectric terminates the application after each test: the database may still be opening in the
     * background then, and closing it there deadlocks inside Room, so the view model is let go first. */
    @After
    fun closeNothingOnTeardown() = ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)

    @Before
    fun reset() {
        // Clears the shared view model and the cached update flag, so a value set by the other
        // test cannot carry over and each test starts with a fresh load.
        ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)
        ReflectionHelpers.setStaticField(DownloadLinker::class.java, "cachedUpdateBlocked", null)
    }

    /**
     * Idles the main looper and re-checks up to 1000 times, sleeping 10 ms between rounds (about
     * ten seconds), then fails with the lazily built description; the sleep gives background
     * threads time to post results.
     */
    private fun waitUntil(describe: () -> String = { "" }, check: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(10)
        }
        fail("timed out " + describe())
    }

    private fun StreamModel.describePosts(): String {
        var cause: Throwable? = null
        // On a Job that has already ended, invokeOnCompletion runs the handler at once and records
        // the cause; while the scope is still active, cause stays null and the message ends in
        // "null".
        mainViewModel.coroutineContext[Job]!!.invokeOnCompletion { cause = it }
        return database.posts.value.orEmpty().map { it.postId }.toString() + " scope ended by " +
            (cause?.cause ?: cause)?.stackTraceToString()?.take(1500)
    }

    /**
     * Runs block on a new single-thread executor and blocks until it returns, so database calls
     * happen off the test's main thread.
     */
    private fun <T> onBackground(block: () -> T): T = Executors.newSingleThreadExecutor().submit(Callable(block)).get()

    private fun openStream(): StreamModel {
        val mainViewModel = LauncherApplication[context]
        // Waits for the launcher to finish loading before the activity is built, so the
        // StreamModel sees a ready view model.
        waitUntil { mainViewModel.launcherState.isLoaded }
        val activity = Robolectric.buildActivity(NiagaraStreamActivity::class.java).setup().get()
        return ViewModelProvider(activity).get(StreamModel::class.java)
    }

    @Test
    fun withTheDefaultsTheStreamShowsCachedPostsAndTheInstalledPost() {
        val mainViewModel = LauncherApplication[context]
        waitUntil { mainViewModel.launcherState.isLoaded }
        // Inserts post 7 before the stream opens so the cached read can find it; the preference on
        // the next line names "7" as the id to show.
        onBackground { mainViewModel.database.postDao.insertEntry(PostEntity(7, "Cached post", "news", 1000L, null, "kept offline", 0)) }
        mainViewModel.prefs.edit().putString("dralalio.launcher.key.STREAM_POST_IDS", "7").commit()

        val model = openStream()
        // On timeout, the message also shows which of the requested ids the DAO returns, so a
        // missing row can be told apart from a row that is stored but not shown.
        waitUntil({ "posts " + model.describePosts() + " cached " + onBackground { mainViewModel.database.postDao.getItemsByIds(listOf(7)).map { it.id } } }) {
            model.database.posts.value.orEmpty().map { it.postId }.containsAll(listOf(-1, 7))
        }
        assertEquals("Cached post", model.database.posts.value!!.first { it.postId == 7 }.title)
    }

    @Test
    fun pastTheCheckTheModelReadsTheBackendAndAVoteIsCounted() {
        // Setting the flag to false takes the model past the expiry check, so it reads the stub
        // backend instead of the cache.
        ReflectionHelpers.setStaticField(DownloadLinker::class.java, "cachedUpdateBlocked", false)
        val server = StreamServer().start()
        try {
            // The URL has to be in the default preferences before openStream builds the activity
            // that creates the model.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("dralalio.launcher.key.STREAM_URL", server.url).commit()
            val model = openStream()
            waitUntil({ "posts " + model.describePosts() }) { model.database.posts.value.orEmpty().map { it.postId }.containsAll(listOf(1, 2, 3)) }
            val poll = model.database.posts.value!!.first { it.postId == 2 }
            assertEquals(listOf("Calendar", "Notes", "Music"), poll.options.map { it.second })

            model.vote(2, 21)
            // Waits until post 2's vote map holds 1 for option 21; the server's own count is then
            // compared on the next line.
            waitUntil({ "server votes " + server.votesFor(2) }) { model.database.posts.value!!.first { it.postId == 2 }.votes.get(21) == 1 }
            assertEquals(mapOf(21 to 1), server.votesFor(2))
            // Post -1 stays in the list alongside the posts read from the backend.
            assertTrue(model.database.posts.value!!.any { it.postId == -1 })
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            server.stop()
        }
    }
}
