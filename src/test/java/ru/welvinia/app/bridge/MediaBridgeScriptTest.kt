/*
 * Run MediaBridgeScript.SOURCE inside headless Chromium, on a generated page with a looping tone
 * in an audio element. The page also holds a fake LumiNative whose methods mirror LumiJsBridge's
 * @JavascriptInterface methods and their argument counts. The page logs every native call into a
 * pre element, Chromium dumps the DOM once virtual time runs out, and the test parses the log
 * back. It checks that a double injection reports ready once, that repeated metadata is dropped,
 * that each play/pause flip is posted, and that __lumiMedia.pause() pauses the element. A chromium
 * executable must be on the PATH.
 */
package ru.welvinia.app.bridge

import android.webkit.JavascriptInterface
import java.io.DataOutputStream
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Job 8: the injected script in a page, in headless Chromium (the WebView's engine), against a
 * LumiNative that, like Android's bridge, accepts only the argument counts LumiJsBridge declares.
 */
class MediaBridgeScriptTest {

    /**
     * Writes a 16-bit mono PCM WAV at 8000 Hz: 4000 samples, half a second of a 440 Hz sine with
     * amplitude 8000.
     */
    private fun writeWav(file: File) {
        val rate = 8000
        val samples = rate / 2
        DataOutputStream(file.outputStream().buffered()).use { out ->
            fun le32(v: Int) = out.writeInt(Integer.reverseBytes(v))
            fun le16(v: Int) = out.writeShort(java.lang.Short.reverseBytes(v.toShort()).toInt())
            // The RIFF size is 36 header bytes plus the data bytes: 36 + 4000 × 2 = 8036.
            out.writeBytes("RIFF"); le32(36 + samples * 2); out.writeBytes("WAVEfmt ")
            // fmt chunk values: size 16, PCM format 1, one channel, the sample rate, a byte rate
            // of rate × 2, block align 2, 16 bits per sample.
            le32(16); le16(1); le16(1); le32(rate); le32(rate * 2); le16(2); le16(16)
            out.writeBytes("data"); le32(samples * 2)
            for (i in 0 until samples) le16((8000 * Math.sin(2 * Math.PI * 440 * i / rate)).toInt())
        }
    }

    @Test
    fun scriptForwardsAudioAndMetadataAndExposesControls() {
        // Builds a string of name:count pairs joined by commas. The fake throws "Method not found"
        // on any other argument count, as Android's bridge does.
        val argCounts = LumiJsBridge::class.java.methods
            .filter { it.isAnnotationPresent(JavascriptInterface::class.java) }
            .joinToString(",") { "${it.name}:${it.parameterCount}" }
        val dir = Files.createTempDirectory("lumi-page").toFile()
        writeWav(File(dir, "tone.wav"))
        File(dir, "page.html").writeText(
            """
            <html><body><audio src="tone.wav" loop></audio><pre id="out"></pre>
            <script>
              delete Navigator.prototype.mediaSession; // Android's WebView has none
              var calls = [];
              window.LumiNative = {};
              '$argCounts'.split(',').forEach(function(m) {
                var name = m.split(':')[0], count = Number(m.split(':')[1]);
                LumiNative[name] = function() {
                  if (arguments.length !== count) throw new Error('Method not found');
                  calls.push(name + ' ' + (arguments[0] || ''));
                };
              });
            </script>
            <script>${MediaBridgeScript.SOURCE}</script>
            <script>${MediaBridgeScript.SOURCE}</script>
            <script>
              var audio = document.querySelector('audio');
              __lumiAndroid.postMetadata({ title: 'One' });
              __lumiAndroid.postMetadata({ title: 'One' });
              __lumiAndroid.postMetadata({ title: 'Two' });
              audio.play();
              setTimeout(function() { audio.pause(); }, 1500);
              setTimeout(function() { audio.play(); }, 2000);
              setTimeout(function() { __lumiMedia.pause(); }, 2500);
              setTimeout(function() {
                calls.push('paused ' + audio.paused);
                document.getElementById('out').textContent = calls.join('\n');
              }, 3000);
            </script>
            </body></html>
            """.trimIndent()
        )
        // The autoplay flag lets audio.play() run without a gesture. --virtual-time-budget=5000
        // advances virtual time so the timers up to 3000 ms fire before --dump-dom. A fresh temp
        // profile keeps the runs independent.
        val chromium = ProcessBuilder(
            "chromium", "--headless", "--no-sandbox", "--disable-gpu", "--no-first-run",
            "--disable-background-networking", "--disable-component-update", "--disable-sync",
            "--user-data-dir=" + Files.createTempDirectory("lumi-chromium"),
            "--autoplay-policy=no-user-gesture-required", "--virtual-time-budget=5000",
            "--dump-dom", File(dir, "page.html").toURI().toString()
        ).redirectOutput(File(dir, "dom.html")).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        // The test fails if Chromium has not exited within 60 s.
        assertTrue(chromium.waitFor(60, TimeUnit.SECONDS))
        // The dumped pre text is HTML-escaped, so entities are turned back before the lines are
        // split.
        val calls = File(dir, "dom.html").readText().substringAfter("<pre id=\"out\">").substringBefore("</pre>")
            .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").lines()

        // The script is injected twice but reports ready only once.
        assertEquals(listOf("postReady "), calls.filter { it.startsWith("postReady") })
        // The identical second "One" produces no post.
        assertEquals(listOf("One", "Two"), calls.filter { it.startsWith("postMetadata ") }
            .map { JSONObject(it.substringAfter(' ')).getString("title") })
        // Expected flips: true from play(), false from the pause at 1500 ms, true at 2000 ms,
        // false from __lumiMedia.pause() at 2500 ms.
        val states = calls.filter { it.startsWith("postPlaybackState ") }
            .map { JSONObject(it.substringAfter(' ')).getBoolean("playing") }
        // Each flip is posted at once; repeats of the same state in between are throttled.
        assertEquals(listOf(true, false, true, false), states.filterIndexed { i, s -> i == 0 || s != states[i - 1] })
        // The last line is written after that pause, so it shows the element really stopped.
        assertEquals("paused true", calls.last())
    }
}
