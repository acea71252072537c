package com.allalia.delivery.ola

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Ola Maps' REST API: reverse geocoding and directions. */
object OlaMapsApi {
    private val BASE_URL = System.getProperty("allalia.ola.url", "https://api.olamaps.io/")
    private val client = OkHttpClient()

    /** The key from config, or blank when config has none (the maps then stay unconfigured). */
    fun resolveApiKey(configKey: String?): String = configKey?.trim().orEmpty()

    /** The address at a point; the coordinates themselves when no address can be had. */
    suspend fun reverseGeocode(apiKey: String, latitude: Double, longitude: Double): String {
        val fallback = "%.5f, %.5f".format(java.util.Locale.US, latitude, longitude)
        val json = call("places/v1/reverse-geocode", "latlng" to "$latitude,$longitude", "api_key" to apiKey, post = false)
        return json?.optJSONArray("results")?.optJSONObject(0)?.optString("formatted_address")
            ?.takeIf { it.isNotBlank() } ?: fallback
    }

    /** The driving route between two points, or null when none can be had. */
    suspend fun getDirections(
        apiKey: String,
        fromLat: Double,
        fromLng: Double,
        toLat: Double,
        toLng: Double,
    ): OlaDirectionsResult? {
        val json = call(
            "routing/v1/directions",
            "origin" to "$fromLat,$fromLng",
            "destination" to "$toLat,$toLng",
            "api_key" to apiKey,
            post = true,
        ) ?: return null
        val route = json.optJSONArray("routes")?.optJSONObject(0) ?: return null
        val legs = route.optJSONArray("legs")
        val meters = (0 until (legs?.length() ?: 0)).sumOf { legs!!.getJSONObject(it).optDouble("distance", 0.0) }
        return OlaDirectionsResult(meters / 1000.0, decodePolyline(route.optString("overview_polyline")))
    }

    private suspend fun call(path: String, vararg query: Pair<String, String>, post: Boolean): JSONObject? =
        withContext(Dispatchers.IO) {
            try {
                val url = (BASE_URL + path).toHttpUrl().newBuilder()
                    .apply { query.forEach { (k, v) -> addQueryParameter(k, v) } }.build()
                val request = Request.Builder().url(url)
                    .apply { if (post) post(ByteArray(0).toRequestBody()) }.build()
                client.newCall(request).execute().use { r ->
                    if (r.isSuccessful) JSONObject(r.body!!.string()) else null
                }
            } catch (_: Exception) {
                null
            }
        }

    /** Decodes an encoded polyline (precision 5) into (lat, lng) points. */
    private fun decodePolyline(encoded: String): List<Pair<Double, Double>> {
        val points = mutableListOf<Pair<Double, Double>>()
        var index = 0
        var lat = 0
        var lng = 0
        fun next(): Int {
            var result = 0
            var shift = 0
            var b: Int
            do {
                b = encoded[index++].code - 63
                result = result or ((b and 0x1f) shl shift)
                shift += 5
            } while (b >= 0x20)
            return if (result and 1 != 0) (result shr 1).inv() else result shr 1
        }
        while (index < encoded.length) {
            lat += next()
            lng += next()
            points.add(lat / 1e5 to lng / 1e5)
        }
        return points
    }
}
