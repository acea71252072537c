/*
 * Keeps the session's access token, refresh token and user JSON in private SharedPreferences. It
 * mirrors every token change into ApiClient, so the tokens sent on requests follow what is stored.
 * getToken also loads the stored tokens into ApiClient, so it has to run before authenticated
 * calls after a restart.
 */
package com.allalia.delivery.data.local

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.allalia.delivery.data.api.ApiClient
import com.allalia.delivery.data.models.User

class SessionStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("allalia_session", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun saveSession(access: String, refresh: String, user: User) {
        ApiClient.setTokens(access, refresh)
        prefs.edit()
            .putString(KEY_TOKEN, access)
            .putString(KEY_REFRESH, refresh)
            .putString(KEY_USER, gson.toJson(user))
            .apply()
    }

    fun updateAccessToken(access: String) {
        // Reuses the stored refresh token, so a refresh only replaces the access token.
        ApiClient.setTokens(access, refreshToken)
        prefs.edit().putString(KEY_TOKEN, access).apply()
    }

    fun updateUser(user: User) {
        prefs.edit().putString(KEY_USER, gson.toJson(user)).apply()
    }

    /**
     * Calling this also loads both stored tokens into ApiClient.
     */
    fun getToken(): String? {
        val token = prefs.getString(KEY_TOKEN, null)
        ApiClient.setTokens(token, prefs.getString(KEY_REFRESH, null))
        return token
    }

    val refreshToken: String?
        get() = prefs.getString(KEY_REFRESH, null)

    val user: User?
        get() = prefs.getString(KEY_USER, null)?.let { gson.fromJson(it, User::class.java) }

    /**
     * Removes every key in "allalia_session", not just the three below.
     */
    fun clear() {
        ApiClient.setTokens(null, null)
        // apply writes to disk asynchronously, while ApiClient's tokens are cleared at once.
        prefs.edit().clear().apply()
    }

    companion object {
        private const val KEY_TOKEN = "access_token"
        private const val KEY_REFRESH = "refresh_token"
        private const val KEY_USER = "user_json"
    }
}
