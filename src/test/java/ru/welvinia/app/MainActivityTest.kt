package ru.welvinia.app

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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

/** Jobs 1, 2, 3 and 6: the activity, the bridge and the service as the app joins them. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private lateinit var serviceController: ServiceController<PlaybackService>
    private lateinit var activity: ActivityController<MainActivity>
    private lateinit var webView: WebView

    @Before
    fun start() {
        // The host's part: bindService connects to the service that Robolectric built.
        val app = RuntimeEnvironment.getApplication()
        serviceController = Robolectric.buildService(PlaybackService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlaybackService::class.java), serviceController.get().onBind(null)
        )
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        webView = activity.get().findViewById(R.id.webView)
    }

    private fun notification(): Notification {
        val nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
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

        web.webViewClient.onPageFinished(webView, MainActivity.START_URL)
        assertEquals(MediaBridgeScript.SOURCE, web.lastEvaluatedJavascript)

        val started = shadowOf(activity.get()).nextStartedService
        assertEquals(ComponentName(activity.get(), PlaybackService::class.java), started.component)
    }

    @Test
    fun pageStateReachesTheNotificationAndItsButtonsReachThePage() {
        val bridge = shadowOf(webView).getJavascriptInterface(LumiJsBridge.JS_NAME) as LumiJsBridge
        bridge.postMetadata("""{"title":"Song","artist":"Singer","album":"Record","trackId":"7"}""")
        bridge.postPlaybackState("""{"playing":true,"position":3,"duration":200}""")
        shadowOf(Looper.getMainLooper()).idle()

        val service = serviceController.get()
        val playing = notification()
        assertEquals(playing, shadowOf(service).lastForegroundNotification)
        assertEquals("Song", playing.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Singer", playing.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("Record", playing.extras.getString(Notification.EXTRA_SUB_TEXT))
        assertTrue(playing.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals("Pause", playing.actions[1].title)

        val tap = shadowOf(playing.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)

        val pause: Intent = shadowOf(playing.actions[1].actionIntent).savedIntent
        service.onStartCommand(pause, 0, 1)
        assertEquals("window.__lumiMedia.pause()", shadowOf(webView).lastEvaluatedJavascript)

        bridge.postPlaybackState("""{"playing":false,"position":4,"duration":200}""")
        shadowOf(Looper.getMainLooper()).idle()
        val paused = notification()
        assertNotNull(paused)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertEquals(0, paused.flags and Notification.FLAG_ONGOING_EVENT)
        assertEquals("Play", paused.actions[1].title)
    }
}
