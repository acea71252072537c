/*
 * Holds the app's one Retrofit service and the access and refresh tokens it sends. Every call
 * through service passes authInterceptor. It attaches the current access token, and on a 401 from
 * a path outside sign-in, sign-up and refresh it calls refreshAccessToken over a separate client,
 * then retries once. Tokens come in through setTokens, and onTokenRefreshed lets a caller store
 * the new access token.
 */
package com.allalia.delivery.data.api

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /**
     * Retrofit requires this base to end in a slash, and refreshAccessToken appends
     * "auth/refresh/" to it directly.
     */
    private val BASE_URL = System.getProperty("allalia.api.url", "https://api.service.example/api/v1/")

    /**
     * Volatile because setTokens writes these from the caller's thread while the interceptor reads
     * them on OkHttp worker threads.
     */
    @Volatile private var accessToken: String? = null
    @Volatile private var refreshToken: String? = null
    @Volatile var onTokenRefreshed: ((String) -> Unit)? = null

    private val logging = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.BASIC
    }

    /**
     * Has no authInterceptor, so a 401 from the refresh call cannot start another refresh.
     */
    private val refreshClient = OkHttpClient.Builder()
        .addInterceptor(logging)
        .build()

    /** Sign-in, sign-up and refresh: paths whose 401 goes straight back to the caller. */
    private val noRefreshPath = Regex("auth/(login|register|refresh)/$")

    // Adds the bearer token and, on a 401 outside the auth endpoints, refreshes it once and retries
    private val authInterceptor = Interceptor { chain ->
        val builder = chain.request().newBuilder()
        accessToken?.let { builder.header("Authorization", "Bearer $it") }
        val originalRequest = builder.build()
        val response = chain.proceed(originalRequest)

        // Sign-in, sign-up and refresh pass their 401 straight back to the caller instead of
        // starting a refresh; other paths, auth/me/ among them, are refreshed.
        if (response.code == 401 && refreshToken != null &&
            !noRefreshPath.containsMatchIn(originalRequest.url.encodedPath)
        ) {
            val newAccess = refreshAccessToken()
            if (newAccess != null) {
                response.close()
                val retried = originalRequest.newBuilder()
                    .header("Authorization", "Bearer $newAccess")
                    .build()
                return@Interceptor chain.proceed(retried)
            }
        }
        response
    }

    /**
     * authInterceptor sits before logging, so both the first request and the retried one get
     * logged.
     */
    private val client = OkHttpClient.Builder()
        .addInterceptor(authInterceptor)
        .addInterceptor(logging)
        .build()

    val service: ApiService = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)

    fun setTokens(access: String?, refresh: String?) {
        accessToken = access
        refreshToken = refresh
    }

    @Deprecated("Use setTokens", ReplaceWith("setTokens(value, refreshToken)"))
    fun setToken(value: String?) { accessToken = value }

    /**
     * Synchronized so concurrent 401s refresh one after another, though each waiting caller still
     * posts its own refresh request.
     */
    @Synchronized
    private fun refreshAccessToken(): String? {
        val refresh = refreshToken ?: return null
        return try {
            val body = JSONObject().put("refresh", refresh)
                .toString().toRequestBody("application/json".toMediaType())
            val request = Request.Builder()
                .url(BASE_URL + "auth/refresh/")
                .post(body)
                .build()
            val response = refreshClient.newCall(request).execute()
            if (!response.isSuccessful) { response.close(); return null }
            // An empty or non-JSON body, or a missing "access" key, throws here and ends in the
            // catch, which returns null.
            val json = JSONObject(response.body?.string() ?: "")
            val newAccess = json.getString("access")
            accessToken = newAccess
            // Runs on the OkHttp worker thread while the lock is still held.
            onTokenRefreshed?.invoke(newAccess)
            newAccess
        } catch (_: Exception) {
            null
        }
    }
}
