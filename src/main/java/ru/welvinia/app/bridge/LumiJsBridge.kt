package ru.welvinia.app.bridge

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import org.json.JSONObject

/**
 * JavaScript bridge exposed to the WebView as `LumiNative`.
 *
 * The page calls:
 *   LumiNative.postMetadata(json)       // {title, artist, album, artworkUrl, trackId}
 *   LumiNative.postPlaybackState(json)  // {playing, position, duration, playbackRate}
 *   LumiNative.postFavorite(json)       // {favorite, trackId}
 *   LumiNative.postReady()
 *
 * All callbacks are dispatched to the main thread and forwarded to [listener].
 */
class LumiJsBridge(private val listener: Listener) {

    companion object {
        /**
         * Must match the LumiNative global that the injected script checks for and calls.
         */
        const val JS_NAME = "LumiNative"
    }

    interface Listener {
        fun onMetadata(title: String, artist: String, album: String, artworkUrl: String, trackId: String)
        fun onPlaybackState(playing: Boolean, position: Double, duration: Double, playbackRate: Double)
        fun onFavorite(favorite: Boolean, trackId: String)
        fun onReady()
    }

    /**
     * Bound to the main looper, so every listener callback runs on the UI thread in the order the
     * page posted it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun postMetadata(json: String) {
        // JavaScript interface methods are called on a WebView background thread, so parsing and
        // the listener call are deferred to the main thread.
        mainHandler.post {
            try {
                // A blank payload becomes an empty object and yields all defaults; text that is
                // not JSON throws and the whole call is dropped.
                val obj = JSONObject(json.ifBlank { "{}" })
                listener.onMetadata(
                    title = obj.optString("title", "Lumi"),
                    artist = obj.optString("artist", ""),
                    album = obj.optString("album", ""),
                    artworkUrl = obj.optString("artworkUrl", ""),
                    trackId = obj.optString("trackId", ""),
                )
            } catch (e: Exception) {
                // malformed payloads from the page are ignored
            }
        }
    }

    @JavascriptInterface
    fun postPlaybackState(json: String) {
        mainHandler.post {
            try {
                val obj = JSONObject(json.ifBlank { "{}" })
                // A missing playbackRate reads as 1.0, normal speed, not 0.
                listener.onPlaybackState(
                    playing = obj.optBoolean("playing", false),
                    position = obj.optDouble("position", 0.0),
                    duration = obj.optDouble("duration", 0.0),
                    playbackRate = obj.optDouble("playbackRate", 1.0),
                )
            } catch (e: Exception) {
                // malformed payloads from the page are ignored
            }
        }
    }

    @JavascriptInterface
    fun postFavorite(json: String) {
        mainHandler.post {
            try {
                val obj = JSONObject(json.ifBlank { "{}" })
                listener.onFavorite(
                    favorite = obj.optBoolean("favorite", false),
                    trackId = obj.optString("trackId", ""),
                )
            } catch (e: Exception) {
                // malformed payloads from the page are ignored
            }
        }
    }

    @JavascriptInterface
    fun postReady() {
        mainHandler.post { listener.onReady() }
    }
}
