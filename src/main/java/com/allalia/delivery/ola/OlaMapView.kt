/*
 * Shows a map inside a WebView by loading a bundled HTML page and driving it from Compose through
 * JavaScript. All map inputs are folded into one JSON string, which is pushed to the page's
 * updateMap function once the page finishes loading and again whenever the string changes. When
 * clicks are enabled, the page calls back through a bridge object, and the coordinates reach the
 * caller on the UI thread. webViewRef and isReady are the state shared between the view factory
 * and the push effect.
 */
package com.allalia.delivery.ola

import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun OlaMapView(
    apiKey: String,
    centerLat: Double,
    centerLng: Double,
    zoom: Double = 13.0,
    markers: List<MapMarker> = emptyList(),
    polylines: List<MapPolyline> = emptyList(),
    fitBounds: Boolean = false,
    clickable: Boolean = false,
    onMapClick: ((Double, Double) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Set by the factory so the effect can reach the view, and null until the factory has run.
    var webViewRef by remember { mutableStateOf<WebView?>(null) }
    var isReady by remember { mutableStateOf(false) }

    // Build JSON config from current state
    val config = remember(centerLat, centerLng, zoom, markers, polylines, fitBounds) {
        // Keys are compared by equality, so a new but equal list neither rebuilds nor resends the
        // config.
        buildMapConfig(centerLat, centerLng, zoom, markers, polylines, fitBounds)
    }

    // Push the config to the page whenever it changes or the page finishes loading
    LaunchedEffect(isReady, config) {
        // With no view yet the push is skipped, and it happens later because isReady turning true
        // restarts this effect.
        val view = webViewRef ?: return@LaunchedEffect
        view.post {
            // quote turns the JSON into a JavaScript string literal, so updateMap receives text
            // rather than an object.
            view.evaluateJavascript(
                "updateMap(${JSONObject.quote(config)});", null
            )
        }
    }

    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            WebView(ctx).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true

                webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        isReady = true
                    }
                }

                // This is checked only when the view is created, so later changes to clickable or
                // onMapClick don't reach the view.
                if (clickable && onMapClick != null) {
                    addJavascriptInterface(object {
                        @JavascriptInterface
                        fun onMapClick(lat: Double, lng: Double) {
                            // Bridge calls arrive off the main thread, so the callback is posted
                            // to the view's thread.
                            post { onMapClick.invoke(lat, lng) }
                        }
                    }, "AndroidBridge")
                }

                val html = ctx.assets.open("ola_map.html")
                    .bufferedReader().use { it.readText() }
                    .replace("__OLA_API_KEY__", apiKey)

                loadDataWithBaseURL(
                    "https://app-host.example/",
                    html, "text/html", "UTF-8", null
                )

                webViewRef = this
            }
        }
    )
}

private fun buildMapConfig(
    centerLat: Double,
    centerLng: Double,
    zoom: Double,
    markers: List<MapMarker>,
    polylines: List<MapPolyline>,
    fitBounds: Boolean
): String {
    val markersArr = JSONArray()
    markers.forEach { m ->
        markersArr.put(JSONObject().apply {
            put("lat", m.lat)
            put("lng", m.lng)
            put("title", m.title)
            put("color", m.color)
        })
    }

    val polylinesArr = JSONArray()
    polylines.forEach { pl ->
        val pointsArr = JSONArray()
        // Each point becomes a two-element array, so (12.9, 77.6) gives [12.9,77.6].
        pl.points.forEach { (lat, lng) ->
            pointsArr.put(JSONArray().put(lat).put(lng))
        }
        polylinesArr.put(JSONObject().apply {
            put("points", pointsArr)
            put("color", pl.color)
            put("opacity", pl.opacity)
        })
    }

    return JSONObject().apply {
        put("centerLat", centerLat)
        put("centerLng", centerLng)
        put("zoom", zoom)
        put("markers", markersArr)
        put("polylines", polylinesArr)
        put("fitBounds", fitBounds)
    }.toString()
}
