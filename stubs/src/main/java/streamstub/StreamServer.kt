// Stand-in for the stream backend (StreamModel's WebSocket). Listens on 127.0.0.1; the app reaches
// it through the setting dralalio.launcher.key.STREAM_URL (default https://stream-host.example/api).
// It serves the posts of stubs/stream/posts.json and answers get_post_ids, get_post, get_votes and
// vote, counting the votes as they arrive. Plain WebSocket (RFC 6455) over a server socket.
package streamstub

import java.io.DataInputStream
import java.io.File
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

class StreamServer(postFile: File = File("stubs/stream/posts.json"), port: Int = 0) {
    private val posts: List<JsonObject> = Json.parseToJsonElement(postFile.readText()).jsonArray.map { it.jsonObject }
    private val votes = HashMap<Int, HashMap<Int, Int>>()
    private val socket = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))

    /** The address to store in the STREAM_URL setting. */
    val url get() = "ws://127.0.0.1:${socket.localPort}/api"

    fun start() = apply {
        thread(isDaemon = true) {
            while (!socket.isClosed) {
                val client = try { socket.accept() } catch (e: Exception) { break }
                thread(isDaemon = true) { client.use { serve(it) } }
            }
        }
    }

    fun stop() = socket.close()

    /** The votes counted for a post: option id to count. */
    fun votesFor(postId: Int): Map<Int, Int> = synchronized(votes) { votes[postId]?.toMap().orEmpty() }

    private fun serve(client: Socket) {
        val input = DataInputStream(client.getInputStream())
        val output = client.getOutputStream()
        val headers = generateSequence { readLine(input) }.takeWhile { it.isNotEmpty() }.toList()
        // Without a Sec-WebSocket-Key header the socket is closed with no HTTP answer; RFC 6455
        // expects an error response such as 400.
        val key = headers.firstOrNull { it.startsWith("Sec-WebSocket-Key:", ignoreCase = true) }
            ?.substringAfter(':')?.trim() ?: return
        val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
            .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
        output.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
            "Sec-WebSocket-Accept: $accept\r\n\r\n").toByteArray())
        output.flush()
        while (true) {
            val first = input.read()
            if (first < 0) return
            val opcode = first and 0x0F
            val second = input.readUnsignedByte()
            val length = when (val l = second and 0x7F) {
                126 -> input.readUnsignedShort().toLong()
                127 -> input.readLong()
                else -> l.toLong()
            }
            // An unmasked frame is taken as is; RFC 6455 requires client frames to be masked and
            // the server to close otherwise.
            val mask = ByteArray(4).also { if (second and 0x80 != 0) input.readFully(it) }
            val payload = ByteArray(length.toInt()).also { input.readFully(it) }
            for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
            // The FIN bit is not read: each text frame is answered alone and continuation frames
            // are dropped, where RFC 6455 joins a fragmented message first.
            when (opcode) {
                1 -> send(output, 1, answer(payload.decodeToString()).toByteArray())
                8 -> { send(output, 8, payload); return }
                9 -> send(output, 10, payload)
            }
        }
    }

    private fun readLine(input: DataInputStream): String {
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0 || c == '\n'.code) return line.toString().trimEnd('\r')
            line.append(c.toChar())
        }
    }

    private fun send(output: OutputStream, opcode: Int, payload: ByteArray) = synchronized(output) {
        output.write(0x80 or opcode)
        when {
            payload.size < 126 -> output.write(payload.size)
            payload.size < 65536 -> { output.write(126); output.write(payload.size shr 8); output.write(payload.size and 0xFF) }
            else -> { output.write(127); for (shift in 56 downTo 0 step 8) output.write(((payload.size.toLong() shr shift) and 0xFF).toInt()) }
        }
        output.write(payload)
        output.flush()
    }

    /** One request, one response, tagged with the request's type. */
    private fun answer(text: String): String {
        val request = Json.parseToJsonElement(text).jsonObject
        val type = request["type"]?.jsonPrimitive?.content
        return buildJsonObject {
            put("type", type)
            when (type) {
                "get_post_ids" -> {
                    val lastSync = request["lastSync"]?.jsonPrimitive?.long ?: 0L
                    val changed = posts.any { it["timestamp"]!!.jsonPrimitive.long > lastSync }
                    put("status", if (changed) 200 else 204)
                    put("data", JsonArray(if (changed) posts.map { it["id"]!! } else emptyList()))
                }
                "get_post" -> {
                    val post = posts.firstOrNull { it["id"]!!.jsonPrimitive.int == request["id"]?.jsonPrimitive?.int }
                    put("status", if (post != null) 200 else 400)
                    if (post != null) put("data", post)
                }
                "get_votes" -> {
                    val id = request["id"]!!.jsonPrimitive.int
                    put("status", 200)
                    put("id", id)
                    put("voteData", buildJsonObject { votesFor(id).forEach { (option, count) -> put(option.toString(), count) } })
                }
                "vote" -> {
                    val id = request["id"]!!.jsonPrimitive.int
                    val option = request["option"]!!.jsonPrimitive.int
                    val known = posts.any { post -> post["id"]!!.jsonPrimitive.int == id &&
                        post["voteOptions"]?.jsonArray?.any { it.jsonObject["id"]!!.jsonPrimitive.int == option } == true }
                    if (known) synchronized(votes) {
                        val counts = votes.getOrPut(id) { HashMap() }
                        counts[option] = (counts[option] ?: 0) + 1
                    }
                    put("status", if (known) 200 else 400)
                }
                else -> put("status", 400)
            }
        }.toString()
    }
}

fun main(args: Array<String>) {
    val server = StreamServer(port = args.firstOrNull()?.toInt() ?: 8082).start()
    println("stream stub on ${server.url}")
    Thread.currentThread().join()
}
