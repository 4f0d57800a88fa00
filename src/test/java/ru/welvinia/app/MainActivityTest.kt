/*
 * Run the real activity against a real PlaybackService inside Robolectric, with the binding joined
 * by hand in start. The page side is played by calling LumiJsBridge's post methods directly, then
 * idling the main looper so the deliveries arrive. Results are read from the shadow
 * NotificationManager, from the shadow WebView's last evaluated script, and from private service
 * fields (mediaSession, sessionCallback, artworkExecutor) reached by reflection. Renaming those
 * fields breaks these tests.
 */
package ru.welvinia.app

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.webkit.CookieManager
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import ru.welvinia.app.bridge.LumiJsBridge
import ru.welvinia.app.bridge.MediaBridgeScript
import ru.welvinia.app.media.PlaybackService

/** Jobs 1 to 7: the activity, the bridge and the service as the app joins them. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private lateinit var serviceController: ServiceController<PlaybackService>
    private lateinit var activity: ActivityController<MainActivity>
    private lateinit var webView: WebView

    @Before
    fun start() {
        // The host's part: bindService connects to the service that Robolectric built.
        val app = RuntimeEnvironment.getApplication()
        // The service must be created first so its onBind binder exists when the activity's
        // bindService runs during setup.
        serviceController = Robolectric.buildService(PlaybackService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlaybackService::class.java), serviceController.get().onBind(null)
        )
        // setup runs the activity through create, start and resume. Idling the looper lets the
        // queued service connection arrive, so the activity holds the service before any test
        // runs.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        webView = activity.get().findViewById(R.id.webView)
    }

    private fun bridge() = shadowOf(webView).getJavascriptInterface(LumiJsBridge.JS_NAME) as LumiJsBridge

    private fun session(): MediaSessionCompat =
        PlaybackService::class.java.getDeclaredField("mediaSession")
            .apply { isAccessible = true }.get(serviceController.get()) as MediaSessionCompat

    /** The session's metadata, read from its implementation: no controller reaches it here. */
    private fun metadata(): MediaMetadataCompat {
        // mImpl is the support library's internal session implementation. The loop walks up its
        // superclasses until one declares mMetadata, because the field may sit on a base class.
        val impl = MediaSessionCompat::class.java.getDeclaredField("mImpl").apply { isAccessible = true }.get(session())
        var type: Class<*> = impl.javaClass
        while (type.declaredFields.none { it.name == "mMetadata" }) type = type.superclass
        return type.getDeclaredField("mMetadata").apply { isAccessible = true }.get(impl) as MediaMetadataCompat
    }

    private fun notification(): Notification {
        val nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        // Returns whatever was last posted under NOTIFICATION_ID.
        return shadowOf(nm).getNotification(PlaybackService.NOTIFICATION_ID)
    }

    @Test
    fun startShowsTheWebAppWithTheBridgeAndStartsTheService() {
        val web = shadowOf(webView)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertFalse(webView.settings.mediaPlaybackRequiresUserGesture)
        assertTrue(web.getJavascriptInterface(LumiJsBridge.JS_NAME) is LumiJsBridge)
        assertEquals(MainActivity.START_URL, web.lastLoadedUrl)

        // The shadow WebView runs no pages, so the test fires page-finished itself and checks that
        // the bridge script is what gets evaluated.
        web.webViewClient.onPageFinished(webView, MainActivity.START_URL)
        assertEquals(MediaBridgeScript.SOURCE, web.lastEvaluatedJavascript)

        // Checks the startService call separately from the binding.
        val started = shadowOf(activity.get()).nextStartedService
        assertEquals(ComponentName(activity.get(), PlaybackService::class.java), started.component)
    }

    @Test
    fun pageStateReachesTheNotificationAndItsButtonsReachThePage() {
        val bridge = bridge()
        // Payloads mimic what the page script sends. Fields that are left out, such as artworkUrl
        // and playbackRate, fall back to the bridge's defaults.
        bridge.postMetadata("""{"title":"Song","artist":"Singer","album":"Record","trackId":"7"}""")
        bridge.postPlaybackState("""{"playing":true,"position":3,"duration":200}""")
        shadowOf(Looper.getMainLooper()).idle()

        val service = serviceController.get()
        val playing = notification()
        // While playing, the posted notification is also the service's foreground notification.
        assertEquals(playing, shadowOf(service).lastForegroundNotification)
        assertEquals("Song", playing.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Singer", playing.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("Record", playing.extras.getString(Notification.EXTRA_SUB_TEXT))
        assertTrue(playing.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // Slot 1 holds the play/pause button, whose title follows the playing flag.
        assertEquals("Pause", playing.actions[1].title)

        val tap = shadowOf(playing.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)

        val pause: Intent = shadowOf(playing.actions[1].actionIntent).savedIntent
        // The button's saved intent is fed straight to onStartCommand, as the system would deliver
        // it. The service then turns it into evalPause on the activity.
        service.onStartCommand(pause, 0, 1)
        assertEquals("window.__lumiMedia.pause()", shadowOf(webView).lastEvaluatedJavascript)

        bridge.postPlaybackState("""{"playing":false,"position":4,"duration":200}""")
        shadowOf(Looper.getMainLooper()).idle()
        val paused = notification()
        assertNotNull(paused)
        // After a pause the service leaves the foreground but keeps the notification posted, no
        // longer marked ongoing.
        assertTrue(shadowOf(service).isForegroundStopped)
        assertEquals(0, paused.flags and Notification.FLAG_ONGOING_EVENT)
        assertEquals("Play", paused.actions[1].title)
    }

    @Test
    fun favoriteShowsTheHeartInTheNotificationAndTheSession() {
        // Each case pairs the flag with the icon and label expected both on notification slot 3
        // and on the session's custom action.
        for ((favorite, icon, word) in listOf(
            Triple(true, R.drawable.ic_heart_filled, "Remove from favorites"),
            Triple(false, R.drawable.ic_heart, "Add to favorites"),
        )) {
            bridge().postFavorite("""{"favorite":$favorite,"trackId":"7"}""")
            shadowOf(Looper.getMainLooper()).idle()
            val action = notification().actions[3]
            assertEquals(icon, action.getIcon().resId)
            assertEquals(word, action.title)
            // single() also asserts there is exactly one custom action.
            val custom = session().controller.playbackState.customActions.single()
            assertEquals(PlaybackService.CUSTOM_FAVORITE, custom.action)
            assertEquals(icon, custom.icon)
            assertEquals(word, custom.name)
        }
    }

    @Test
    fun coverArtIsDownloadedWithTheCookieAndClearedWhenItCannotBe() {
        // A 1000×800 PNG is built in memory and served as the cover.
        val png = ByteArrayOutputStream().also {
            ImageIO.write(BufferedImage(1000, 800, BufferedImage.TYPE_INT_RGB), "png", it)
        }.toByteArray()
        val cookies = mutableListOf<String?>()
        // Port 0 lets the system pick a free port, which is read back for the base URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            cookies += exchange.requestHeaders.getFirst("Cookie")
            // Requests with a query are answered 300 ms late. The "?late" cover therefore arrives
            // after the data URL has already been posted.
            if (exchange.requestURI.query != null) Thread.sleep(300)
            // Every path other than /cover.png gets an empty 404.
            val body = if (exchange.requestURI.path == "/cover.png") png else ByteArray(0)
            exchange.sendResponseHeaders(if (body.isEmpty()) 404 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            // The cookie lives in the WebView's CookieManager; the download must send it along.
            CookieManager.getInstance().setCookie("$base/cover.png", "sid=42")
            fun show(url: String, hasCover: Boolean) {
                bridge().postMetadata("""{"title":"Song","artworkUrl":"$url"}""")
                // The download completes off the main thread, so the check polls for up to 10 s.
                // Every 20 ms it idles the looper until the presence of a large icon matches the
                // expectation.
                val deadline = System.currentTimeMillis() + 10_000
                do {
                    Thread.sleep(20)
                    shadowOf(Looper.getMainLooper()).idle()
                } while ((notification().getLargeIcon() != null) != hasCover && System.currentTimeMillis() < deadline)
                assertEquals(hasCover, notification().getLargeIcon() != null)
            }
            show("$base/cover.png", true)
            val art = metadata().getBitmap(MediaMetadataCompat.METADATA_KEY_ART)
            // For a 1000×800 source the session art is expected to be 320×255.
            assertEquals(320 to 255, art.width to art.height)
            assertEquals("sid=42", cookies.single())
            show("$base/missing.png", false)
            // A failed download clears the art rather than leaving the previous cover.
            assertNull(metadata().getBitmap(MediaMetadataCompat.METADATA_KEY_ART))
            show("$base/cover.png", true)
            // This is posted without waiting, and the server delays its response.
            bridge().postMetadata("""{"title":"Song","artworkUrl":"$base/cover.png?late"}""")
            show("data:image/png;base64,AAAA", false)
            (PlaybackService::class.java.getDeclaredField("artworkExecutor").apply { isAccessible = true }
                .get(serviceController.get()) as ExecutorService).submit {}.get()
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(notification().getLargeIcon())
        } finally {
            // The server is stopped even if an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun headsetAndSystemControlsReachThePage() {
        // The session callback is invoked directly, standing in for headset and system media
        // controls.
        val callback = PlaybackService::class.java.getDeclaredField("sessionCallback")
            .apply { isAccessible = true }.get(serviceController.get()) as MediaSessionCompat.Callback
        for ((press, call) in listOf<Pair<() -> Unit, String>>(
            { callback.onSeekTo(90_500) } to "seek(90.5)",
            { callback.onCustomAction(PlaybackService.CUSTOM_FAVORITE, null) } to "toggleFavorite()",
            { callback.onPlay() } to "play()",
            { callback.onPause() } to "pause()",
            { callback.onSkipToNext() } to "next()",
            { callback.onSkipToPrevious() } to "previous()",
        )) {
            press()
            assertEquals("window.__lumiMedia.$call", shadowOf(webView).lastEvaluatedJavascript)
        }
    }
}
