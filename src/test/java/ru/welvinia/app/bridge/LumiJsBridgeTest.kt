/*
 * Check that LumiJsBridge turns a blank payload into a call with default values and silently drops
 * text that is not a JSON object.
 */
package ru.welvinia.app.bridge

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LumiJsBridgeTest {

    @Test
    fun blankPayloadGivesDefaultsAndTextThatIsNotJsonIsDropped() {
        val calls = mutableListOf<String>()
        val bridge = LumiJsBridge(object : LumiJsBridge.Listener {
            override fun onMetadata(title: String, artist: String, album: String, artworkUrl: String, trackId: String) {
                calls += "metadata $title|$artist|$album|$artworkUrl|$trackId"
            }
            override fun onPlaybackState(playing: Boolean, position: Double, duration: Double, playbackRate: Double) {
                calls += "state $playing $position $duration $playbackRate"
            }
            override fun onFavorite(favorite: Boolean, trackId: String) { calls += "favorite $favorite $trackId" }
            override fun onReady() { calls += "ready" }
        })
        // Whitespace-only metadata and an empty state string still produce calls: title defaults
        // to "Lumi" and the other fields to "", playing to false, position and duration to 0.0 and
        // rate to 1.0.
        bridge.postMetadata(" ")
        bridge.postPlaybackState("")
        bridge.postMetadata("not json")
        bridge.postPlaybackState("{playing")
        // "[]" is valid JSON but not an object, and it is dropped like the broken inputs.
        bridge.postFavorite("[]")
        // Listener calls are only recorded after the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("metadata Lumi||||", "state false 0.0 0.0 1.0"), calls)
    }
}
