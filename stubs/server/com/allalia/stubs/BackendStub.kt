// Stand-in for the delivery backend (the app's ApiService endpoints) in tests: an in-memory HTTP
// server under /api/v1/, seeded from backend-seed.json, with the real rules for tokens, roles,
// order states, distance-based prices and Razorpay-style payment signatures.
package com.allalia.stubs

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

private val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
    .serializeNulls().disableHtmlEscaping().create()
private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
private fun now() = LocalDateTime.now().format(ISO)
private fun round2(x: Double) = (x * 100).roundToLong() / 100.0
private val STATUS_DISPLAY = mapOf(
    "pending" to "Pending", "accepted" to "Accepted", "rejected" to "Rejected",
    "assigned" to "Assigned", "picked_up" to "Picked up", "delivered" to "Delivered",
)

private fun haversineKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val r = Math::toRadians
    val a = sin(r(lat2 - lat1) / 2).pow(2) + cos(r(lat1)) * cos(r(lat2)) * sin(r(lng2 - lng1) / 2).pow(2)
    return 2 * 6371.0 * asin(sqrt(a))
}

class BackendStub private constructor(seed: Seed, port: Int) {
    private val config = seed.config
    private val users = seed.users.associateTo(mutableMapOf()) {
        it.id to User(it.id, it.username, it.email, it.phoneNumber, it.address, it.userType,
            it.userType.replaceFirstChar(Char::uppercase), it.isAvailable, it.password)
    }
    private val vehicles = seed.vehicles.associateBy { it.id }
    private val orders = mutableMapOf<Int, Order>()
    private val accessTokens = mutableMapOf<String, Int>()      // access token -> user id
    private val refreshTokens = mutableMapOf<String, Int>()     // refresh token -> user id
    private val lastAccess = mutableMapOf<String, String>()     // refresh token -> access token it last gave
    private val executor = Executors.newCachedThreadPool { Thread(it, "backend-stub").apply { isDaemon = true } }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/", ::handle); executor = this@BackendStub.executor
    }

    val url = "http://127.0.0.1:${server.address.port}/api/v1/"
    val paymentKeySecret: String = config.paymentKeySecret

    fun stop() {
        server.stop(0); executor.shutdownNow()
    }

    companion object {
        fun start(seedFile: File = File("stubs/server/backend-seed.json"), port: Int = 0): BackendStub =
            BackendStub(gson.fromJson(seedFile.readText(), Seed::class.java), port).apply { server.start() }
    }

    private val routes = listOf(
        Route("POST", "auth/login/", auth = false) { c ->
            val user = users.values.find { it.username == c.body.str("username") && it.password == c.body.str("password") }
            issueTokens(user ?: throw Http(401, "Invalid username or password."))
        },
        Route("POST", "auth/refresh/", auth = false) { c ->
            val refresh = c.body.str("refresh").orEmpty()
            val userId = refreshTokens[refresh] ?: throw Http(401, "Invalid or expired refresh token.")
            lastAccess[refresh]?.let(accessTokens::remove)
            mapOf("access" to newAccess(userId).also { lastAccess[refresh] = it })
        },
        Route("POST", "auth/register/", auth = false, status = 201) { register(it.body) },
        Route("GET", "auth/me/") { it.me },
        Route("PATCH", "auth/me/") { c ->
            c.me.apply {
                if (c.body.has("phone_number")) phoneNumber = c.body.str("phone_number")
                if (c.body.has("address")) address = c.body.str("address")
            }
        },
        Route("GET", "config/", auth = false) {
            mapOf("skip_payment" to config.skipPayment, "razorpay_key_id" to config.razorpayKeyId,
                "ola_maps_api_key" to config.olaMapsApiKey, "support_phone" to config.supportPhone,
                "support_email" to config.supportEmail, "service_area" to config.serviceArea)
        },
        Route("POST", "orders/quote/") { c ->
            val km = distanceKm(c.body)
            if (c.body.num("weight") <= 0) throw Http(400, "Weight must be greater than zero.")
            mapOf("distance" to km, "price" to priceOf(km), "rate_per_km" to config.ratePerKm, "skip_payment" to config.skipPayment)
        },
        Route("POST", "orders/", status = 201) { createOrder(it) },
        Route("GET", "orders/") { c -> orders.values.filter { c.me.sees(it) }.sortedByDescending { it.id } },
        Route("GET", "orders/{id}/") { visible(it) },
        Route("POST", "orders/{id}/payment/create/") { c ->
            val o = ownOrder(c)
            if (o.paymentStatus == "completed") throw Http(400, "Payment already completed.")
            o.paymentOrderId = "order_" + UUID.randomUUID().toString().replace("-", "").take(14)
            mapOf("skip_payment" to config.skipPayment, "razorpay_key_id" to config.razorpayKeyId,
                "razorpay_order_id" to o.paymentOrderId, "amount_in_paise" to (o.price * 100).roundToInt(),
                "amount" to o.price, "currency" to "INR", "order_id" to o.id)
        },
        Route("POST", "orders/{id}/payment/verify/") { c ->
            val o = ownOrder(c)
            if (o.paymentStatus == "completed") throw Http(400, "Payment already completed.")
            val rzpOrderId = c.body.str("razorpay_order_id")
            val valid = rzpOrderId != null && rzpOrderId == o.paymentOrderId &&
                c.body.str("razorpay_signature") == sign("$rzpOrderId|${c.body.str("razorpay_payment_id").orEmpty()}")
            o.pay(if (valid) "completed" else "failed")
            if (valid) mapOf("success" to true, "order" to o)
            else mapOf("success" to false, "detail" to "Payment verification failed.")
        },
        Route("POST", "orders/{id}/driver-location/") { c ->
            val o = visible(c)
            if (o.driver?.id != c.me.id) throw Http(403, "Only the assigned driver can share the location.")
            o.location = c.body.num("latitude") to c.body.num("longitude")
            mapOf("ok" to true)
        },
        Route("GET", "orders/{id}/driver-location/") { c ->
            val o = visible(c)
            val (lat, lng) = o.location ?: throw Http(404, "Driver location not available yet.")
            mapOf("latitude" to lat, "longitude" to lng, "status" to o.status, "status_display" to o.statusDisplay)
        },
        Route("POST", "driver/orders/{id}/pickup/") { c ->
            c.role("driver")
            visible(c).apply { expect("assigned"); move("picked_up", "Picked up by driver") }
        },
        Route("POST", "driver/orders/{id}/deliver/") { c ->
            c.role("driver")
            visible(c).apply {
                expect("picked_up"); move("delivered", "Delivered")
                driver?.isAvailable = true; vehicle?.isAvailable = true
            }
        },
        Route("GET", "admin/drivers/") { c ->
            c.role("admin")
            users.values.filter { it.userType == "driver" && (c.query["available"] != "true" || it.isAvailable) }
        },
        Route("GET", "admin/vehicles/") { c ->
            c.role("admin")
            vehicles.values.filter { c.query["available"] != "true" || it.isAvailable }
        },
        Route("POST", "admin/orders/{id}/accept/") { c ->
            c.role("admin")
            visible(c).apply { expect("pending"); move("accepted", "Accepted by admin") }
        },
        Route("POST", "admin/orders/{id}/reject/") { c ->
            c.role("admin")
            visible(c).apply { expect("pending"); move("rejected", "Rejected by admin") }
        },
        Route("POST", "admin/orders/{id}/assign/") { assign(it) },
    )

    private fun handle(ex: HttpExchange) {
        val (code, json) = try {
            dispatch(ex)
        } catch (e: Http) {
            e.code to gson.toJson(mapOf("detail" to e.detail))
        }
        val bytes = json.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun dispatch(ex: HttpExchange): Pair<Int, String> {
        val path = ex.requestURI.path.removePrefix("/api/v1/")
        val route = routes.find { it.method == ex.requestMethod && it.regex.matches(path) } ?: throw Http(404, "Not found.")
        val id = route.regex.matchEntire(path)!!.groupValues.getOrNull(1)?.toIntOrNull() ?: 0
        val text = ex.requestBody.reader().readText()
        val body = if (text.isBlank()) JsonObject()
        else runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: throw Http(400, "Invalid JSON body.")
        val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore("="), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter("=", ""), Charsets.UTF_8)
        }
        return synchronized(this) { // serialize inside the lock too: replies share the store's objects
            val user = if (!route.auth) null else {
                val token = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
                accessTokens[token]?.let(users::get) ?: throw Http(401, "Invalid or expired token.")
            }
            route.status to gson.toJson(route.handle(Call(user, id, body, query)))
        }
    }

    // ---- helpers (called with the store's lock held) ----
    private fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString
    private fun JsonObject.text(key: String): String = str(key)?.takeIf { it.isNotBlank() } ?: throw Http(400, "$key is required.")
    private fun JsonObject.num(key: String): Double = runCatching { get(key).asDouble }.getOrNull() ?: throw Http(400, "$key must be a number.")
    private fun JsonObject.int(key: String): Int = runCatching { get(key).asInt }.getOrNull() ?: throw Http(400, "$key must be an integer.")

    private fun newAccess(userId: Int) = UUID.randomUUID().toString().also { accessTokens[it] = userId }

    private fun issueTokens(user: User): Map<String, Any> {
        val refresh = UUID.randomUUID().toString().also { refreshTokens[it] = user.id }
        val access = newAccess(user.id).also { lastAccess[refresh] = it }
        return mapOf("access" to access, "refresh" to refresh, "user" to user)
    }

    private fun register(b: JsonObject): Any {
        val username = b.str("username").orEmpty()
        val password = b.str("password").orEmpty()
        if (username.isBlank() || password.isBlank()) throw Http(400, "Username and password are required.")
        if (users.values.any { it.username == username }) throw Http(400, "Username already taken.")
        val user = User((users.keys.maxOrNull() ?: 0) + 1, username, b.str("email").orEmpty(), b.str("phone_number"),
            b.str("address"), "customer", "Customer", true, password)
        users[user.id] = user
        return issueTokens(user)
    }

    private fun distanceKm(b: JsonObject) =
        round2(haversineKm(b.num("from_latitude"), b.num("from_longitude"), b.num("to_latitude"), b.num("to_longitude")))

    private fun priceOf(km: Double) = round2(km * config.ratePerKm)

    private fun createOrder(c: Call): Order {
        c.role("customer")
        val b = c.body
        val (sender, senderPhone) = b.text("sender_name") to b.text("sender_phone")
        val (receiver, receiverPhone) = b.text("receiver_name") to b.text("receiver_phone")
        val (from, to) = b.text("from_address") to b.text("to_address")
        val weight = b.num("weight")
        if (weight <= 0) throw Http(400, "Weight must be greater than zero.")
        val km = distanceKm(b)
        val order = Order(orders.size + 1, c.me.id, c.me.username, sender, senderPhone, receiver, receiverPhone,
            from, b.num("from_latitude"), b.num("from_longitude"), to, b.num("to_latitude"), b.num("to_longitude"),
            weight, km, priceOf(km), now(), config.skipPayment)
        order.move("pending", "Order placed")
        orders[order.id] = order
        return order
    }

    private fun User.sees(o: Order) = userType == "admin" || o.customerId == id || o.driver?.id == id

    private fun visible(c: Call): Order = orders[c.id]?.takeIf { c.me.sees(it) } ?: throw Http(404, "Order not found.")

    private fun ownOrder(c: Call): Order = visible(c).also {
        if (it.customerId != c.me.id) throw Http(403, "Only the customer who placed the order can pay for it.")
    }

    private fun sign(data: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(config.paymentKeySecret.toByteArray(), "HmacSHA256")) }
        return mac.doFinal(data.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    private fun assign(c: Call): Order {
        c.role("admin")
        val order = visible(c).apply { expect("accepted") }
        val driver = users[c.body.int("driver_id")]?.takeIf { it.userType == "driver" } ?: throw Http(400, "Unknown driver.")
        val vehicle = vehicles[c.body.int("vehicle_id")] ?: throw Http(400, "Unknown vehicle.")
        if (!driver.isAvailable) throw Http(400, "Driver is not available.")
        if (!vehicle.isAvailable) throw Http(400, "Vehicle is not available.")
        driver.isAvailable = false; vehicle.isAvailable = false
        order.driver = driver; order.vehicle = vehicle
        order.driverName = driver.username; order.vehicleName = vehicle.name
        order.move("assigned", "Assigned to ${driver.username} with ${vehicle.name}")
        return order
    }

    // ---- seed file ----
    private class Seed(val users: List<SeedUser>, val vehicles: List<Vehicle>, val config: Config)
    private class SeedUser(
        val id: Int, val username: String, val password: String, val email: String, val phoneNumber: String?,
        val address: String?, val userType: String, val isAvailable: Boolean,
    )
    private class Config(
        val skipPayment: Boolean, val razorpayKeyId: String, val paymentKeySecret: String, val olaMapsApiKey: String,
        val supportPhone: String, val supportEmail: String, val serviceArea: String, val ratePerKm: Int,
    )

    // ---- JSON shapes (fields marked @Transient stay server-side) ----
    private class User(
        val id: Int, val username: String, val email: String, var phoneNumber: String?, var address: String?,
        val userType: String, val userTypeDisplay: String, var isAvailable: Boolean, @Transient val password: String,
    )

    private class Vehicle(
        val id: Int, val name: String, val vehicleType: String, val vehicleTypeDisplay: String,
        val registrationNumber: String, var isAvailable: Boolean,
    )

    private class HistoryEntry(val status: String, val timestamp: String, val notes: String)

    private class Order(
        val id: Int, @Transient val customerId: Int, val customerName: String,
        val senderName: String, val senderPhone: String, val receiverName: String, val receiverPhone: String,
        val fromAddress: String, val fromLatitude: Double, val fromLongitude: Double,
        val toAddress: String, val toLatitude: Double, val toLongitude: Double,
        val weight: Double, val distance: Double, val price: Double, val createdAt: String, val skipPayment: Boolean,
    ) {
        @Transient var driver: User? = null
        @Transient var vehicle: Vehicle? = null
        @Transient var paymentOrderId: String? = null
        @Transient var location: Pair<Double, Double>? = null
        var driverName: String? = null
        var vehicleName: String? = null
        var status = ""
        var statusDisplay = ""
        var paymentStatus = "pending"
        var paymentStatusDisplay = "Pending"
        var updatedAt = createdAt
        var deliveryStatusLabel = ""
        var deliveryStatusDetail: String? = null
        val packageDetails = "Parcel, ${weight.toBigDecimal().stripTrailingZeros().toPlainString()} kg"
        var deliveryTime = ""
        val statusHistory = mutableListOf<HistoryEntry>()

        fun expect(from: String) {
            if (status != from) throw Http(400, "Order is $status.")
        }

        fun move(to: String, notes: String) {
            val at = now()
            status = to; statusDisplay = STATUS_DISPLAY.getValue(to); updatedAt = at
            val (label, detail) = when (to) {
                "pending" -> "Awaiting confirmation" to "We have received your order and will confirm it shortly."
                "accepted" -> "Confirmed" to "Your order is confirmed; a driver will be assigned soon."
                "rejected" -> "Not accepted" to "Sorry, we could not accept this order."
                "assigned" -> "Driver assigned" to "$driverName will pick up your package with $vehicleName."
                "picked_up" -> "On the way" to "$driverName has picked up your package and is on the way."
                else -> "Delivered" to "Your package has been delivered."
            }
            deliveryStatusLabel = label; deliveryStatusDetail = detail
            deliveryTime = if (to == "delivered") at
            else LocalDateTime.parse(createdAt).plusSeconds(30 * 60 + (distance * 3 * 60).roundToLong()).format(ISO)
            statusHistory += HistoryEntry(statusDisplay, at, notes)
        }

        fun pay(to: String) {
            paymentStatus = to; paymentStatusDisplay = to.replaceFirstChar(Char::uppercase); updatedAt = now()
        }
    }

    // ---- routing ----
    private class Http(val code: Int, val detail: String) : Exception(detail)

    private class Call(private val user: User?, val id: Int, val body: JsonObject, val query: Map<String, String>) {
        val me: User get() = user!!
        fun role(type: String) {
            if (me.userType != type) throw Http(403, "You do not have permission to perform this action.")
        }
    }

    private class Route(val method: String, path: String, val auth: Boolean = true, val status: Int = 200, val handle: (Call) -> Any) {
        val regex = Regex(path.replace("{id}", "(\\d+)"))
    }
}
