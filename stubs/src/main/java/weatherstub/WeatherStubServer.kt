// Stand-in for the weather API the launcher's weather provider calls (weather/WeatherServer.kt):
// POST /api/login takes a LoginRequest and hands out a token; GET /api/weather?lat=&long=&lang=
// with "Authorization: Bearer <token>" answers a forecast for the asked coordinates in the JSON
// form WeatherData reads (currently / hourly / daily, times in seconds, temperatures in °C),
// computed from the coordinates and the clock. Listens on 127.0.0.1; the app reaches it through
// the setting dralalio.launcher.key.WEATHER_SERVER (default https://weather-host.example).
package weatherstub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class WeatherStubServer(port: Int = 0, private val zone: ZoneId = ZoneId.systemDefault()) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val tokens = java.util.Collections.synchronizedSet(HashSet<String>())

    /** The (lat, long) pairs asked for so far, oldest first. */
    val requests = java.util.Collections.synchronizedList(ArrayList<Pair<Float, Float>>())

    /** The base address to store in the WEATHER_SERVER setting. */
    val baseUrl get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/login") { exchange ->
            if (exchange.requestMethod != "POST") return@createContext send(exchange, 405, """{"signInToken":null,"err":"POST only"}""")
            val request = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
            val fields = listOf("purchaseToken", "sku", "deviceId").map { request[it]?.jsonPrimitive?.content.orEmpty() }
            if (fields.any { it.isBlank() }) return@createContext send(exchange, 403, """{"signInToken":null,"err":"no purchase"}""")
            val token = UUID.randomUUID().toString()
            tokens += token
            send(exchange, 200, """{"signInToken":"$token"}""")
        }
        server.createContext("/api/weather") { exchange ->
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            if (token == null || token !in tokens) return@createContext send(exchange, 401, """{"error":"unauthorized"}""")
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val lat = query["lat"]?.toFloatOrNull()
            val long = query["long"]?.toFloatOrNull()
            if (lat == null || long == null) return@createContext send(exchange, 400, """{"error":"lat and long needed"}""")
            requests += lat to long
            send(exchange, 200, forecast(lat, long, System.currentTimeMillis() / 1000))
        }
    }

    // Warmer near the equator, warmest at 15:00 local time; the icon and the rain follow the
    // coordinates, so two places get two different forecasts.
    private fun temperature(lat: Float, seconds: Long): Float {
        val hour = java.time.Instant.ofEpochSecond(seconds).atZone(zone).hour
        return ((30 - abs(lat) * 0.4 + 5 * cos((hour - 15) * PI / 12)) * 10).roundToInt() / 10f
    }

    private fun rain(lat: Float, long: Float, seconds: Long) =
        (abs(lat * 7 + long * 3 + seconds / 3600) % 10) / 10f

    private fun icon(rain: Float, day: Boolean) = when {
        rain >= 0.7f -> "rain"
        rain >= 0.4f -> "cloudy"
        rain >= 0.2f -> if (day) "partly-cloudy-day" else "partly-cloudy-night"
        else -> if (day) "clear-day" else "clear-night"
    }

    private fun hourly(lat: Float, long: Float, seconds: Long): String {
        val rain = rain(lat, long, seconds)
        val hour = java.time.Instant.ofEpochSecond(seconds).atZone(zone).hour
        return """{"time":$seconds,"icon":"${icon(rain, hour in 7..19)}","temperature":${temperature(lat, seconds)},""" +
            """"humidity":${(40 + rain * 50).roundToInt() / 100f},"precipProbability":$rain}"""
    }

    fun forecast(lat: Float, long: Float, now: Long): String {
        val nextHour = now - now % 3600 + 3600
        val hours = (0 until 24).joinToString(",") { hourly(lat, long, nextHour + it * 3600L) }
        val today = LocalDate.now(zone)
        val days = (0 until 3).joinToString(",") { i ->
            val start = today.plusDays(i.toLong()).atStartOfDay(zone).toEpochSecond()
            val temps = (0 until 24).map { temperature(lat, start + it * 3600L) }
            """{"time":$start,"icon":"${icon(rain(lat, long, start + 12 * 3600), true)}",""" +
                """"temperatureHigh":${temps.maxOrNull()},"temperatureLow":${temps.minOrNull()}}"""
        }
        return """{"currently":${hourly(lat, long, now)},"hourly":{"data":[$hours]},"daily":{"data":[$days]}}"""
    }

    private fun send(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)
}

fun main(args: Array<String>) {
    val server = WeatherStubServer(port = args.firstOrNull()?.toInt() ?: 8082).start()
    println("weather stub on ${server.baseUrl}")
}
