/*
 * Hosts the web player in a full-screen WebView and joins it to PlaybackService in both
 * directions. Page reports arrive through LumiJsBridge.Listener and are forwarded to the service.
 * The service's notification and headset commands come back through WebMediaCommands and run as
 * JavaScript calls on window.__lumiMedia. onCreate configures the WebView, starts and binds the
 * service, then loads the page. Every finished page gets MediaBridgeScript.SOURCE injected, and
 * onReady hands the commands over again. onDestroy detaches the commands before unbinding.
 */
package ru.welvinia.app

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.webkit.WebView
import android.webkit.WebViewClient
import ru.welvinia.app.bridge.LumiJsBridge
import ru.welvinia.app.bridge.MediaBridgeScript
import ru.welvinia.app.media.PlaybackService
import ru.welvinia.app.media.WebMediaCommands

/**
 * Полноэкранный WebView с веб-плеером Lumi. Передаёт состояние страницы в PlaybackService
 * и исполняет в странице команды уведомления и гарнитуры.
 */
class MainActivity : Activity(), LumiJsBridge.Listener, WebMediaCommands {

    companion object {
        const val START_URL = "https://welvinia.ru/"
    }

    private lateinit var webView: WebView
    /**
     * Null until onServiceConnected and again after a disconnect or onDestroy; every forwarding
     * call uses ?. so page reports arriving then are simply dropped.
     */
    private var service: PlaybackService? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // The cast expects the binder to be PlaybackService's LocalBinder, which gives direct
            // access to the service object.
            service = (binder as PlaybackService.LocalBinder).service
            service?.setWebCommands(this@MainActivity)
        }

        override fun onServiceDisconnected(name: ComponentName?) { service = null }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Lets media start from script without a tap, which play() sent through eval needs.
        webView.settings.mediaPlaybackRequiresUserGesture = false
        webView.addJavascriptInterface(LumiJsBridge(this), LumiJsBridge.JS_NAME)
        webView.webViewClient = object : WebViewClient() {
            // Каждая загруженная страница получает мост заново; повторная инъекция ничего не делает.
            override fun onPageFinished(view: WebView, url: String?) {
                view.evaluateJavascript(MediaBridgeScript.SOURCE, null)
            }
        }
        val intent = Intent(this, PlaybackService::class.java)
        // Starting as well as binding means unbinding in onDestroy does not by itself end a
        // started service.
        startService(intent)
        bindService(intent, connection, Context.BIND_AUTO_CREATE)
        webView.loadUrl(START_URL)
    }

    override fun onDestroy() {
        // Commands are detached first so the service cannot evaluate script on a WebView that is
        // about to be destroyed.
        service?.setWebCommands(null)
        service = null
        unbindService(connection)
        webView.destroy()
        super.onDestroy()
    }

    // LumiJsBridge.Listener: страница → сервис.
    override fun onMetadata(title: String, artist: String, album: String, artworkUrl: String, trackId: String) {
        service?.updateMetadata(title, artist, album, artworkUrl, trackId)
    }

    override fun onPlaybackState(playing: Boolean, position: Double, duration: Double, playbackRate: Double) {
        service?.updatePlaybackState(playing, position, duration, playbackRate)
    }

    override fun onFavorite(favorite: Boolean, trackId: String) {
        // Only the flag is forwarded; trackId is not used here.
        service?.updateFavorite(favorite)
    }

    /** From now on the page has window.__lumiMedia, so the commands are handed over again. */
    override fun onReady() {
        service?.setWebCommands(this)
    }

    // WebMediaCommands: уведомление/гарнитура → window.__lumiMedia в странице.
    override fun evalPlay() = eval("play()")
    override fun evalPause() = eval("pause()")
    override fun evalNext() = eval("next()")
    override fun evalPrevious() = eval("previous()")
    /**
     * The Double is written with Kotlin's toString, so 90.5 becomes "seek(90.5)" and 90.0 becomes
     * "seek(90.0)", both valid JavaScript numbers.
     */
    override fun evalSeek(positionSeconds: Double) = eval("seek($positionSeconds)")
    override fun evalToggleFavorite() = eval("toggleFavorite()")

    private fun eval(call: String) {
        // Every command is one expression on window.__lumiMedia, which the page has only after the
        // injected script has run (see onReady). The result is discarded.
        webView.evaluateJavascript("window.__lumiMedia.$call", null)
    }
}
