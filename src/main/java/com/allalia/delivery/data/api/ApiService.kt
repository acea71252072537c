/*
 * Declares the backend's endpoints as suspend functions that ApiClient.service implements. Every
 * call passes through ApiClient's interceptor, so it carries the bearer token and gets one
 * refresh-and-retry on 401. The exceptions are the three auth/ paths that the interceptor exempts.
 * Apart from getDriverLocation, a non-2xx reply makes Retrofit throw rather than return.
 */
package com.allalia.delivery.data.api

import com.allalia.delivery.data.models.AppConfig
import com.allalia.delivery.data.models.AssignOrderRequest
import com.allalia.delivery.data.models.AuthResponse
import com.allalia.delivery.data.models.CreateOrderRequest
import com.allalia.delivery.data.models.DriverLocationResponse
import com.allalia.delivery.data.models.Order
import com.allalia.delivery.data.models.PaymentCreateResponse
import com.allalia.delivery.data.models.PaymentVerifyRequest
import com.allalia.delivery.data.models.PaymentVerifyResponse
import com.allalia.delivery.data.models.QuoteRequest
import com.allalia.delivery.data.models.QuoteResponse
import com.allalia.delivery.data.models.RefreshResponse
import com.allalia.delivery.data.models.User
import com.allalia.delivery.data.models.Vehicle
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {
    /**
     * Returns both tokens and the user, which SessionStore.saveSession stores together.
     */
    @POST("auth/login/")
    suspend fun login(@Body body: Map<String, String>): AuthResponse

    /**
     * This goes through authInterceptor, but its path exempts it from the 401 refresh-and-retry.
     */
    @POST("auth/refresh/")
    suspend fun refresh(@Body body: Map<String, String>): RefreshResponse

    @POST("auth/register/")
    suspend fun register(@Body body: Map<String, String>): AuthResponse

    @GET("auth/me/")
    suspend fun me(): User

    /** Saves the given profile fields (phone_number, address) and returns the updated user. */
    @PATCH("auth/me/")
    suspend fun updateProfile(@Body body: Map<String, String>): User

    @GET("config/")
    suspend fun getConfig(): AppConfig

    @POST("orders/quote/")
    suspend fun quote(@Body body: QuoteRequest): QuoteResponse

    @POST("orders/")
    suspend fun createOrder(@Body body: CreateOrderRequest): Order

    @GET("orders/")
    suspend fun getOrders(): List<Order>

    @GET("orders/{id}/")
    suspend fun getOrder(@Path("id") id: Int): Order

    @POST("orders/{id}/payment/create/")
    suspend fun createPayment(@Path("id") id: Int): PaymentCreateResponse

    @POST("orders/{id}/payment/verify/")
    suspend fun verifyPayment(
        @Path("id") id: Int,
        @Body body: PaymentVerifyRequest,
    ): PaymentVerifyResponse

    /**
     * The map becomes the JSON object body sent as is, and the reply is parsed loosely into a
     * generic map.
     */
    @POST("orders/{id}/driver-location/")
    suspend fun updateDriverLocation(
        @Path("id") id: Int,
        @Body body: Map<String, Double>,
    ): Map<String, Any>

    /**
     * Wrapped in Response so the caller reads the status code itself, and an error status comes
     * back instead of being thrown.
     */
    @GET("orders/{id}/driver-location/")
    suspend fun getDriverLocation(@Path("id") id: Int): Response<DriverLocationResponse>

    @POST("driver/orders/{id}/pickup/")
    suspend fun confirmPickup(@Path("id") id: Int): Order

    @POST("driver/orders/{id}/deliver/")
    suspend fun confirmDelivery(@Path("id") id: Int): Order

    /**
     * When available is null, Retrofit leaves the query parameter out, so the server gets no
     * filter.
     */
    @GET("admin/drivers/")
    suspend fun getDrivers(@Query("available") available: String? = null): List<User>

    @GET("admin/vehicles/")
    suspend fun getVehicles(@Query("available") available: String? = null): List<Vehicle>

    /**
     * The driver and vehicle ids travel in the body, and the order id goes in the path.
     */
    @POST("admin/orders/{id}/assign/")
    suspend fun assignOrder(
        @Path("id") id: Int,
        @Body body: AssignOrderRequest,
    ): Order

    @POST("admin/orders/{id}/accept/")
    suspend fun acceptOrder(@Path("id") id: Int): Order

    @POST("admin/orders/{id}/reject/")
    suspend fun rejectOrder(@Path("id") id: Int): Order
}
