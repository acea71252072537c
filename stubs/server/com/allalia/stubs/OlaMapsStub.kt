// Stand-in for Ola Maps' REST server (reverse geocoding and directions) in tests: answers are
// computed from the coordinates, naming the nearest Braj place and routing along an L-shaped path.
package com.allalia.stubs

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

private typealias LatLng = Pair<Double, Double>

class OlaMapsStub private constructor(private val apiKey: String, port: Int) {
    private val executor = Executors.newCachedThreadPool { Thread(it, "ola-maps-stub").apply { isDaemon = true } }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/", ::handle); executor = this@OlaMapsStub.executor
    }

    val url = "http://127.0.0.1:${server.address.port}/"

    fun stop() {
        server.stop(0); executor.shutdownNow()
    }

    companion object {
        fun start(apiKey: String, port: Int = 0): OlaMapsStub = OlaMapsStub(apiKey, port).apply { server.start() }

        private val gson = GsonBuilder().disableHtmlEscaping().create()
        private val PLACES = listOf(
            Triple("Mathura", 27.4924, 77.6737), Triple("Vrindavan", 27.5800, 77.7000),
            Triple("Govardhan", 27.4970, 77.4630), Triple("Barsana", 27.6490, 77.3790),
            Triple("Gokul", 27.4390, 77.7210), Triple("Agra", 27.1767, 78.0081),
        )
    }

    private fun handle(ex: HttpExchange) {
        val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore("="), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter("=", ""), Charsets.UTF_8)
        }
        val route = ex.requestMethod + " " + ex.requestURI.path
        val (code, reply) = when {
            query["api_key"] != apiKey -> 401 to error("Invalid API key")
            route == "GET /places/v1/reverse-geocode" -> reverseGeocode(query)
            route == "POST /routing/v1/directions" -> directions(query)
            else -> 404 to error("Not found")
        }
        val bytes = gson.toJson(reply).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun error(message: String) = mapOf("status" to "error", "message" to message)

    private fun parse(s: String?): LatLng? {
        val parts = s?.split(",")?.map { it.trim().toDoubleOrNull() }
        val (lat, lng) = parts?.takeIf { it.size == 2 }?.map { it ?: return null } ?: return null
        return (lat to lng).takeIf { abs(lat) <= 90 && abs(lng) <= 180 }
    }

    private fun reverseGeocode(query: Map<String, String>): Pair<Int, Any> {
        val p = parse(query["latlng"]) ?: return 400 to error("Invalid latlng")
        val (name, km) = PLACES.map { (name, lat, lng) -> name to haversineKm(p, lat to lng) }.minBy { it.second }
        val address = String.format(Locale.ROOT, "Near %s (%.1f km), %.5f, %.5f", name, km, p.first, p.second)
        return 200 to mapOf("status" to "ok", "results" to listOf(mapOf("formatted_address" to address)))
    }

    private fun directions(query: Map<String, String>): Pair<Int, Any> {
        val origin = parse(query["origin"])
        val destination = parse(query["destination"])
        if (origin == null || destination == null) return 400 to error("Invalid origin or destination")
        val corner = origin.first to destination.second
        val points = line(origin, corner) + line(corner, destination) + listOf(destination)
        val meters = points.zipWithNext { a, b -> haversineKm(a, b) * 1000 }.sum()
        // The duration assumes a constant 30 km/h (30,000 m per 3,600 s, about 8.33 m/s), so a
        // 5,000 m route gives 600 s; the real Ola Maps service takes travel time from its own road
        // data rather than from a fixed speed.
        val leg = mapOf("distance" to meters.roundToInt(), "duration" to (meters / (30_000.0 / 3600)).roundToInt())
        return 200 to mapOf("status" to "SUCCESS", "routes" to listOf(mapOf("overview_polyline" to encode(points), "legs" to listOf(leg))))
    }

    /** 10 points from [a] (included) towards [b] (excluded) on a straight line. */
    private fun line(a: LatLng, b: LatLng) =
        (0 until 10).map { i -> a.first + (b.first - a.first) * i / 10 to a.second + (b.second - a.second) * i / 10 }

    private fun haversineKm(a: LatLng, b: LatLng): Double {
        val r = Math::toRadians
        val h = sin(r(b.first - a.first) / 2).pow(2) + cos(r(a.first)) * cos(r(b.first)) * sin(r(b.second - a.second) / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(h))
    }

    /** Google's encoded polyline algorithm, precision 5. */
    private fun encode(points: List<LatLng>) = buildString {
        var last = 0L to 0L
        for ((lat, lng) in points) {
            val cur = (lat * 1e5).roundToLong() to (lng * 1e5).roundToLong()
            for (delta in listOf(cur.first - last.first, cur.second - last.second)) {
                var v = if (delta < 0) (delta shl 1).inv() else delta shl 1
                while (v >= 0x20) { append(((0x20 or (v and 0x1f).toInt()) + 63).toChar()); v = v shr 5 }
                append((v + 63).toInt().toChar())
            }
            last = cur
        }
    }
}
