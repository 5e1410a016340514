/*
 * Keeps a feed of stream posts in sync with a server over an OkHttp WebSocket, using the local
 * post tables as a cache. Once the socket opens, a request for the post id list goes out. That
 * reply drives refreshPosts, which loads cached posts and requests the missing ones. handleMessage
 * routes every reply by type and status into postsById, StreamDatabase and the post tables. The
 * webSocket field is the shared connection state: sendRequest reports false while it is null, and
 * connectAPI only opens a socket then.
 */
package dralalio.launcher.stream

import android.app.Application
import android.os.Handler
import android.util.SparseArray
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import dralalio.launcher.backend.model.common.GetAllPostIdsRequest
import dralalio.launcher.backend.model.common.GetAllPostIdsResponse
import dralalio.launcher.backend.model.common.GetPostByIdRequest
import dralalio.launcher.backend.model.common.GetPostByIdResponse
import dralalio.launcher.backend.model.common.GetVotesForPostRequest
import dralalio.launcher.backend.model.common.GetVotesForPostResponse
import dralalio.launcher.backend.model.common.VoteRequest
import dralalio.launcher.backend.model.common.WebSocketRequest
import dralalio.launcher.backend.model.common.WebSocketResponse
import dralalio.launcher.backend.model.common.parseAsync
import dralalio.launcher.backend.model.common.stringifyAsync
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.util.DownloadLinker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.PolymorphicSerializer
import timber.log.Timber
import unnamed.PostEntity
import okhttp3.Request
import okhttp3.Response
import unnamed.VoteOptionEntity
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class StreamModel(application: Application) : AndroidViewModel(application) {

    /**
     * Used as the coroutine scope for all launches and as the source of json, prefs, database,
     * client and remoteConfig.
     */
    val mainViewModel = LauncherApplication[application]

    /**
     * Set only in onOpen and cleared on closing or failure, so it stays null while a connection is
     * still opening.
     */
    private var webSocket: WebSocket? = null

    private val webSocketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            this@StreamModel.webSocket = webSocket
            Timber.i("WS: Connected")
            // Each successful connect, including retries after onFailure, asks for the post id
            // list again. It runs on the main thread, where the refreshing LiveData can be set.
            handler.post { refreshPostIds() }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // OkHttp delivers messages on its own thread, so each message is parsed and handled in
            // a coroutine.
            mainViewModel.launch {
                handleMessage(text)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            Timber.i("WS: Socket closed, reason $reason")
            this@StreamModel.webSocket = null
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Timber.e(t, "WS: Lost connection")
            this@StreamModel.webSocket = null
            // Retry the connection after a second
            handler.postDelayed({
                connectAPI()
            }, 1000)
        }
    }

    private val handler = Handler()
    private val postIds = ArrayList<Int>()
    /**
     * Read by the votes reply, which only updates posts already present here, whether loaded from
     * cache or fetched.
     */
    private val postsById = SparseArray<StreamPost>()

    val database = StreamDatabase(this)

    private val refreshing = MutableLiveData<Boolean>()

    init {
        connectAPI()

        // The install post goes into StreamDatabase only, not into postDao, so it is rebuilt by
        // every new instance.
        mainViewModel.launch {
            val post = StreamPost.create("Installed Niagara Launcher!",
                withContext(Dispatchers.IO) { mainViewModel.database.appDao.getInstallTime() })
            database.dao().insert(post)
        }
    }

    private suspend fun requestPost(postId: Int) {
        Timber.i("WS: Requesting post with id $postId")
        sendRequest(GetPostByIdRequest(postId))
    }

    private suspend fun sendRequest(request: WebSocketRequest): Boolean {
        val ws = webSocket ?: return false
        // The polymorphic serializer adds a type discriminator naming the concrete request class,
        // which the reply parsing at handleMessage mirrors for WebSocketResponse.
        val text = mainViewModel.json.stringifyAsync(PolymorphicSerializer(WebSocketRequest::class), request)
        // OkHttp returns false when the message cannot be enqueued, for example on a closing
        // socket.
        return ws.send(text)
    }

    /**
     * Statuses other than those listed match no branch and are ignored, and a 400 throws inside
     * the calling coroutine.
     */
    suspend fun handleMessage(text: String) {
        val response = mainViewModel.json.parseAsync(PolymorphicSerializer(WebSocketResponse::class), text)

        when (response) {
            is GetAllPostIdsResponse -> {
                Timber.i("WS[get_post_ids]: Got response, status ${response.status}")

                when (response.status) {
                    200 -> {
                        postIds.clear()
                        postIds.addAll(response.data!!)

                        val editor = mainViewModel.prefs.edit()

                        // An empty list is not stored, so earlier ids survive: if the saved ids
                        // are "3,5" and the server sends [], refreshPosts finds postIds empty and
                        // reloads 3 and 5 from prefs.
                        if (postIds.isNotEmpty()) {
                            editor.putString("dralalio.launcher.key.STREAM_POST_IDS", postIds.joinToString(","))
                        }

                        // This time is sent back as lastSync by the next refreshPostIds.
                        editor.putLong("dralalio.launcher.key.STREAM_LAST_SYNC_TIME", System.currentTimeMillis())
                        editor.apply()
                    }
                    // 204 leaves the ids and sync time unchanged but still reloads posts below.
                    204 -> {}
                    400 -> throw RuntimeException("Implementation error - this should never happen")
                }

                refreshPosts()
            }
            is GetPostByIdResponse -> when (response.status) {
                200 -> {
                    val data = response.data!!
                    val post = StreamPost(data)
                    postsById.put(data.id, post)
                    database.dao().insert(post)

                    withContext(Dispatchers.IO) {
                        val dao = mainViewModel.database.postDao
                        // The fetched post is also written to postDao, with its vote options as
                        // rows keyed by option id, so the next refreshPosts finds it cached.
                        dao.insertEntry(PostEntity(data.id, data.title, data.type, data.timestamp, data.imgUrl, data.content, 0))
                        data.voteOptions?.let { options ->
                            dao.updateItems(options.map { VoteOptionEntity(it.id, data.id, it.value.toString()) })
                        }
                    }
                }
                400 -> throw RuntimeException("Implementation error - this should never happen")
            }
            is GetVotesForPostResponse -> when (response.status) {
                200 -> {
                    val post = postsById.get(response.id)

                    if (post != null) {
                        post.votes = response.voteData
                        // The result of the update is handed to notifyChanged so the list can
                        // redraw the changed post.
                        database.notifyChanged(database.dao().update(post))
                    }
                }
                400 -> throw RuntimeException("Implementation error - this should never happen")
            }
        }
    }

    private suspend fun refreshPosts() {
        withContext(Dispatchers.IO) {
            if (postIds.isEmpty()) {
                // Falls back to the ids saved at the last sync, e.g. "12,7,30" becomes [12, 7,
                // 30].
                val posts = mainViewModel.prefs.getString("dralalio.launcher.key.STREAM_POST_IDS", null)

                if (posts != null) {
                    postIds.addAll(posts.split(",").map { it.toInt() })
                }

                if (postIds.isEmpty()) {
                    return@withContext
                }
            }

            val cachedIds = HashSet<Int>()
            val dao = mainViewModel.database.postDao
            // A response on the main thread may replace postIds meanwhile: this pass works on a copy.
            val ids = ArrayList(postIds)

            val cachedPosts = dao.getItemsByIds(ids)

            for (post in cachedPosts) {
                cachedIds.add(post.id)

                val votes = dao.getFeedItems(post.id)
                val streamedPost = StreamPost(post, votes, mainViewModel.json)
                // Each cached post is published on the main thread, one switch per post.
                withContext(Dispatchers.Main) {
                    postsById.put(streamedPost.postId, streamedPost)
                    database.dao().insert(streamedPost)
                }
            }

            Timber.i("Posts found in cache: [${cachedIds.joinToString()}]")

            for (postId in ids) {
                if (!cachedIds.contains(postId))  {
                    // The result of the request is ignored: a disconnected socket drops these
                    // requests until the next refresh.
                    requestPost(postId)
                }
            }

            // Runs after the cache loop: the rows of posts no longer listed are removed, those of
            // the listed ids stay cached; ids not cached are refetched over the socket.
            dao.deleteItemsByIds(ids)
        }

        // Also reached after the early return, which leaves only the withContext block, so
        // refreshing is always reset.
        refreshing.value = false
    }

    /**
     * Fire and forget; the counts arrive later as a GetVotesForPostResponse.
     */
    fun requestVotesForPost(postId: Int) {
        mainViewModel.launch {
            sendRequest(GetVotesForPostRequest(postId))
        }
    }

    fun connectAPI() {
        val config = mainViewModel.remoteConfig

        // When updates are blocked no socket is opened, and so no failure retry is scheduled
        // either.
        if (DownloadLinker.isUpdateBlocked(config)) {
            return
        }

        if (webSocket == null) {
            Timber.i("WS: Connecting…")

            // The stream URL can be overridden in prefs, and the literal default is used
            // otherwise.
            val request = Request.Builder().url(mainViewModel.prefs.getString("dralalio.launcher.key.STREAM_URL", "https://stream-host.example/api")!!).build()
            mainViewModel.client.newWebSocket(request, webSocketListener)
        }
    }

    /** Sends a vote for one option of a post, then asks for the post's votes again. */
    fun vote(postId: Int, optionId: Int) {
        mainViewModel.launch {
            // The votes are re-requested only when the vote itself was enqueued.
            if (sendRequest(VoteRequest(postId, optionId))) sendRequest(GetVotesForPostRequest(postId))
        }
    }

    /**
     * LiveData.setValue must run on the main thread, so callers must be on it, as the onOpen
     * handler post ensures.
     */
    fun refreshPostIds() {
        refreshing.value = true
        mainViewModel.launch {
            val lastSync = mainViewModel.prefs.getLong("dralalio.launcher.key.STREAM_LAST_SYNC_TIME", 0L)
            // On first run lastSync is 0.
            val result = sendRequest(GetAllPostIdsRequest(lastSync))

            // Without a socket the request is not sent, and the list is rebuilt from cache and
            // saved ids only.
            if (!result) {
                // We aren't connected, just refresh using what we got cached already
                refreshPosts()
            }
        }
    }
}
