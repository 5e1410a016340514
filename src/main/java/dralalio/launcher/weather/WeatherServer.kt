package dralalio.launcher.weather

import dralalio.launcher.backend.model.common.LoginRequest
import dralalio.launcher.backend.model.common.LoginResponse
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.ServerConnectionException
import java.io.IOException
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import unnamed.PurchaseVerifier

/**
 * The weather API's client. It logs in with the device's purchase (LoginRequest) for the token the
 * weather requests carry; the server's address comes from the setting [KEY_SERVER].
 */
class WeatherServer(private val mainViewModel: MainViewModel) {
    private val client = OkHttpClient()
    private var token: String? = null

    val baseUrl: String
        get() = mainViewModel.prefs.getString(KEY_SERVER, null) ?: DEFAULT_SERVER

    /**
     * Null when there is no purchase to log in with or the server refuses it.
     */
    val authToken: String?
        get() = token ?: login()

    private fun login(): String? {
        // Without an owned purchase no request is sent.
        val purchase = mainViewModel.purchaseManager.ownedPurchase() ?: return null
        val deviceId = PurchaseVerifier.getDeviceId(mainViewModel.context, mainViewModel.prefs)
        // Login runs only from authToken while no token is held, so the token sent here is null.
        val body = Json.encodeToString(LoginRequest.serializer(), LoginRequest(purchase.purchaseToken, purchase.sku, deviceId, token))
        val request = Request.Builder()
            .url("$baseUrl/api/login")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        // execute throws ServerConnectionException on failure; use closes the response either way.
        // This call blocks the calling thread.
        execute(request).use { response ->
            val text = response.body?.string() ?: return null
            token = Json.decodeFromString(LoginResponse.serializer(), text).signInToken
        }
        return token
    }

    /**
     * Throws [ServerConnectionException] when the server cannot be reached or answers with an
     * error; one for a missing resource (404) has isNotFound set. A refused token is dropped so the
     * next attempt logs in again.
     */
    fun execute(request: Request): Response {
        val response = try {
            client.newCall(request).execute()
        } catch (e: IOException) {
            // Network failures are never marked as not found.
            throw ServerConnectionException(false, cause = e)
        }
        if (!response.isSuccessful) {
            // Closed before throwing so the connection is released; the code is still readable
            // afterwards.
            response.close()
            if (response.code == 401) token = null
            throw ServerConnectionException(response.code == 404, "HTTP ${response.code}")
        }
        return response
    }

    companion object {
        const val KEY_SERVER = "dralalio.launcher.key.WEATHER_SERVER"
        const val DEFAULT_SERVER = "https://weather-host.example"
    }
}
