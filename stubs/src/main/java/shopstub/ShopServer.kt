// Stand-in for the shop server the purchase screen asks before a purchase (POST /api/check-sku,
// PurchaseHelper.openPurchaseDialog). Listens on 127.0.0.1; the app reaches it through the setting
// dralalio.launcher.key.SHOP_URL (default https://shop.example). It knows the SKUs listed in
// stubs/shop/skus.txt and answers 200 for a known SKU and 404 for another; it takes no payment.
package shopstub

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ShopServer(skuFile: File = File("stubs/shop/skus.txt"), port: Int = 0) {
    private val skus = skuFile.readLines().map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** The (sku, appVersion) pairs checked so far, oldest first. */
    val checked = java.util.Collections.synchronizedList(ArrayList<Pair<String, String>>())

    /** The base address to store in the SHOP_URL setting. */
    val baseUrl get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/check-sku") { exchange ->
            val (status, body) = if (exchange.requestMethod != "POST") {
                405 to """{"error":"POST only"}"""
            } else {
                val request = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
                val sku = request["sku"]?.jsonPrimitive?.content.orEmpty()
                val version = request["appVersion"]?.jsonPrimitive?.content.orEmpty()
                checked += sku to version
                if (sku in skus) 200 to """{"sku":"$sku","appVersion":"$version","available":true}"""
                else 404 to """{"sku":"$sku","available":false}"""
            }
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)
}

fun main(args: Array<String>) {
    val server = ShopServer(port = args.firstOrNull()?.toInt() ?: 8081).start()
    println("shop stub on ${server.baseUrl}")
}
