/*
 * Runs a foreground service that mirrors a web page's player into a MediaSessionCompat and a
 * MediaStyle notification without playing any audio itself. A client gets the instance through
 * LocalBinder, attaches a WebMediaCommands receiver, then pushes state through updateMetadata,
 * updatePlaybackState and updateFavorite. Each of these stores values in fields and republishes
 * only what changed through applyMetadata, updateSessionState and refreshNotification.
 * Notification taps arrive as intents in onStartCommand, and headset or system commands arrive in
 * sessionCallback; both are forwarded to the attached receiver and dropped while none is attached.
 * Artwork is downloaded on one background thread and applied on the main thread only if its URL is
 * still the current one.
 */
package ru.welvinia.app.media

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import ru.welvinia.app.MainActivity
import ru.welvinia.app.R

/**
 * Лёгкий foreground-сервис уведомления «Сейчас играет».
 *
 * Сам аудио не воспроизводит — только держит MediaSessionCompat и стилизованное
 * MediaStyle-уведомление. Состояние приходит через updateMetadata/updatePlaybackState;
 * сервис отзеркаливает его во MediaSession и уведомление. Кнопки уведомления
 * (previous/play/pause/next/favorite) и команды сессии передаются в WebMediaCommands.
 */
class PlaybackService : Service() {

    /**
     * Returned from onBind so a client in the same process can reach this service instance
     * directly and call its public update methods.
     */
    inner class LocalBinder : Binder() {
        val service: PlaybackService get() = this@PlaybackService
    }

    override fun onBind(intent: Intent?): IBinder = binder

    private val binder = LocalBinder()
    /**
     * Null before onCreate and after onDestroy; the artwork callback checks for null so it does
     * not publish into a destroyed service.
     */
    private var mediaSession: MediaSessionCompat? = null
    /**
     * While null, every command from notification buttons, headset buttons or the session callback
     * is silently ignored.
     */
    private var webCommands: WebMediaCommands? = null

    // Состояние воспроизведения, отзеркаленное из веб-страницы.
    private var title = "Lumi"
    private var artist = ""
    private var album = ""
    private var artworkUrl = ""
    private var trackId = ""
    private var playing = false
    /**
     * Both values are stored in milliseconds, converted from the seconds that updatePlaybackState
     * receives, and clamped so they are never negative.
     */
    private var positionMs = 0L
    private var durationMs = 0L
    /**
     * Never zero or negative, because updatePlaybackState replaces such values with 1.
     */
    private var playbackRate = 1f
    /**
     * Selects the heart icon and label for both the session custom action and the fourth
     * notification button.
     */
    private var favorite = false

    // Время и позиция последней публикации состояния — для экстраполяции позиции.
    private var lastPushAt = 0L
    /**
     * Written only by updateSessionState, so these always describe the state most recently handed
     * to the session.
     */
    private var lastPushPosMs = 0L

    private var artworkBitmap: Bitmap? = null   // большая — для builder.setLargeIcon
    private var sessionArtwork: Bitmap? = null  // уменьшенная (до 320px) — для метаданных сессии
    /**
     * A single thread runs downloads one after another in request order; onDestroy shuts it down.
     */
    private val artworkExecutor = Executors.newSingleThreadExecutor()

    /**
     * The channel is created before any notification can be built, and an initial paused state at
     * position 0 is published so controllers see a valid state before the page sends anything.
     */
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        mediaSession = MediaSessionCompat(this, "LumiSession").apply {
            setCallback(sessionCallback)
            setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or
                    MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
            )
            isActive = true
        }
        updateSessionState()
    }

    /** Подключает получателя команд (null — отключает). */
    fun setWebCommands(commands: WebMediaCommands?) { webCommands = commands }

    /** Новые метаданные трека из веб-страницы. blank title → берём дефолт. */
    fun updateMetadata(title: String, artist: String, album: String, artworkUrl: String, trackId: String) {
        // The blank title is mapped to the default before the comparison, so a repeated blank
        // title does not count as a change once the stored title is already the default.
        val newTitle = title.ifBlank { "Lumi" }
        val textChanged = newTitle != this.title || artist != this.artist || album != this.album || trackId != this.trackId
        this.title = newTitle; this.artist = artist; this.album = album; this.trackId = trackId
        var artChanged = false
        // A new URL starts an asynchronous load, and the publish below still carries the previous
        // bitmaps until the load posts its result. A non-http(s) URL is cleared synchronously
        // inside loadArtwork instead.
        if (artworkUrl != this.artworkUrl) {
            this.artworkUrl = artworkUrl
            loadArtwork(artworkUrl) // перепубликует сессию+уведомление, когда bitmap готов
            artChanged = true
        }
        // Repeated identical pushes return here without rebuilding the metadata or the
        // notification.
        if (!textChanged && !artChanged) return
        applyMetadata()
        refreshNotification()
    }

    /** Текущий play/pause/позиция/длительность/скорость из веб-страницы. */
    fun updatePlaybackState(playing: Boolean, position: Double, duration: Double, playbackRate: Double) {
        // The previous values are captured before the fields are overwritten, because they are
        // needed to detect a play/pause transition and a duration change.
        val prevPlaying = this.playing
        val prevDurMs = durationMs
        this.playing = playing
        // Example: 12.345 s becomes 12345 ms, and a negative position becomes 0.
        positionMs = (position * 1000).toLong().coerceAtLeast(0L)
        durationMs = (duration * 1000).toLong().coerceAtLeast(0L)
        // Example: a rate of 0 or -1 becomes 1, while 1.5 is kept as 1.5.
        this.playbackRate = playbackRate.toFloat().let { if (it <= 0f) 1f else it }

        val now = SystemClock.elapsedRealtime()
        // Позицию пушим ТОЛЬКО при переходе play/pause либо серьёзном расхождении с
        // экстраполяцией — иначе полоса прогресса дёргалась бы при каждом обновлении.
        if (playing != prevPlaying) {
            // When pausing, the notification is refreshed first so it shows the play button and is
            // no longer ongoing. Foreground is then detached, and the notification stays visible.
            if (playing) startAsForeground() else { refreshNotification(); stopForegroundCompat(false) }
            // Pushing the state also resets the extrapolation baseline to the new position.
            // Metadata is reapplied so the session's duration matches the state.
            updateSessionState()
            applyMetadata()
        } else {
            // The expected position is predicted from the last push using the rate just received.
            // Example: the last push was at 10000 ms, 3000 ms have passed and the rate is 1.5,
            // giving 14500. A report of 15000 is 500 off and is not pushed, while 20000 is 5500
            // off and is pushed. When paused, the prediction equals the last pushed position.
            val extrapolated = lastPushPosMs +
                if (playing) ((now - lastPushAt) * playbackRate).toLong() else 0L
            val driftBig = Math.abs(positionMs - extrapolated) > 1_500L
            // Only the session is updated in this branch; the notification is not rebuilt for
            // drift or duration changes.
            val durChanged = Math.abs(durationMs - prevDurMs) > 1_000L
            if (driftBig || durChanged) {
                if (durChanged) applyMetadata()
                updateSessionState()
            }
        }
    }

    /** Toggle избранного → ветка кастомного экшена в уведомлении. */
    fun updateFavorite(value: Boolean) {
        // Returns early for an unchanged value; otherwise both the session custom action and the
        // notification button swap their icon and label.
        if (value == favorite) return
        favorite = value
        updateSessionState()
        refreshNotification()
    }

    /**
     * Builds the metadata from the current fields, so a duration change only reaches controllers
     * through this call. The art keys are added only when sessionArtwork exists, so cleared
     * artwork publishes metadata with no image.
     */
    private fun applyMetadata() {
        val b = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album)
            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, trackId)
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationMs)
        sessionArtwork?.let {
            b.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, it)
            b.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, it)
        }
        mediaSession?.setMetadata(b.build())
    }

    /**
     * The advertised actions never change; only the play state, the position and the favorite
     * custom action vary. Handing over both position and rate lets controllers advance the
     * progress bar by themselves between pushes.
     */
    private fun updateSessionState() {
        val state = if (playing) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED
        lastPushAt = SystemClock.elapsedRealtime()
        lastPushPosMs = positionMs
        mediaSession?.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(
                    PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
                        PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or PlaybackStateCompat.ACTION_SEEK_TO
                )
                .setState(state, positionMs, playbackRate)
                .addCustomAction(
                    PlaybackStateCompat.CustomAction.Builder(
                        CUSTOM_FAVORITE,
                        getString(if (favorite) R.string.action_unfavorite else R.string.action_favorite),
                        if (favorite) R.drawable.ic_heart_filled else R.drawable.ic_heart
                    ).build()
                )
                .build()
        )
    }

    /**
     * Low importance keeps the channel silent, and badges are turned off.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.notification_channel_desc)
            setShowBadge(false)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    /**
     * Reads the current fields on every call, so a change becomes visible only after
     * refreshNotification or startAsForeground. The actions are added in the order previous,
     * play/pause, next, favorite, which gives them indices 0 to 3. The favorite button therefore
     * appears only in the expanded view. The notification is ongoing only while playing, so it can
     * be swiped away while paused.
     */
    private fun buildNotification(): Notification {
        val session = mediaSession
        // Тап по уведомлению → открыть приложение.
        val contentIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Compact view показывает слоты 0,1,2 → play/pause всегда в видимой области.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(artist.ifBlank { getString(R.string.now_playing) })
            .setSubText(album)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(this, R.color.lumi_accent))
            .setContentIntent(contentIntent)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setOngoing(playing)
            .addAction(NotificationCompat.Action(android.R.drawable.ic_media_previous, getString(R.string.action_previous), actionPendingIntent(ACTION_PREV)))
            .addAction(
                if (playing) NotificationCompat.Action(android.R.drawable.ic_media_pause, getString(R.string.action_pause), actionPendingIntent(ACTION_PAUSE))
                else NotificationCompat.Action(android.R.drawable.ic_media_play, getString(R.string.action_play), actionPendingIntent(ACTION_PLAY))
            )
            .addAction(NotificationCompat.Action(android.R.drawable.ic_media_next, getString(R.string.action_next), actionPendingIntent(ACTION_NEXT)))
            .addAction(
                NotificationCompat.Action(
                    if (favorite) R.drawable.ic_heart_filled else R.drawable.ic_heart,
                    getString(if (favorite) R.string.action_unfavorite else R.string.action_favorite),
                    actionPendingIntent(ACTION_FAVORITE)
                )
            )
            .setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(session?.sessionToken)
                    .setShowActionsInCompactView(0, 1, 2)
            )
            .also { b -> artworkBitmap?.let { b.setLargeIcon(it) } }
            .build()
    }

    /**
     * The intent targets this service, so a tap arrives in onStartCommand carrying this action
     * string. Each action gets its own request code from its hashCode.
     */
    private fun actionPendingIntent(action: String): PendingIntent {
        val intent = Intent(this, PlaybackService::class.java).setAction(action)
        return PendingIntent.getService(
            this, action.hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * From Android Q onward, the media-playback foreground type is passed; older versions use the
     * two-argument call.
     */
    private fun startAsForeground() {
        val notif = buildNotification()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIFICATION_ID, notif)
        }
    }

    /**
     * Posting under the same NOTIFICATION_ID used by startForeground replaces the notification in
     * place, and setOnlyAlertOnce keeps updates from alerting again.
     */
    private fun refreshNotification() {
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, buildNotification())
    }

    @Suppress("DEPRECATION")
    private fun stopForegroundCompat(removeNotification: Boolean) {
        // DETACH keeps the notification shown after leaving foreground, while REMOVE takes it
        // away; the only call here passes false.
        val flags = if (removeNotification) STOP_FOREGROUND_REMOVE else STOP_FOREGROUND_DETACH
        stopForeground(flags)
    }

    private val sessionCallback = object : MediaSessionCompat.Callback() {
        // Кнопки гарнитуры/системы → веб-плеер.
        override fun onPlay() { webCommands?.evalPlay() }
        override fun onPause() { webCommands?.evalPause() }
        override fun onSkipToNext() { webCommands?.evalNext() }
        override fun onSkipToPrevious() { webCommands?.evalPrevious() }
        // The session delivers milliseconds and the page takes seconds, so 90500 ms becomes 90.5.
        override fun onSeekTo(pos: Long) { webCommands?.evalSeek(pos / 1000.0) }
        // Favorite is the only custom action handled; any other action id is ignored.
        override fun onCustomAction(action: String?, extras: Bundle?) {
            if (action == CUSTOM_FAVORITE) webCommands?.evalToggleFavorite()
        }
    }

    /**
     * An intent with no action or an unknown action, including the null intent a START_STICKY
     * restart may deliver, does nothing.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PLAY -> webCommands?.evalPlay()
            ACTION_PAUSE -> webCommands?.evalPause()
            ACTION_NEXT -> webCommands?.evalNext()
            ACTION_PREV -> webCommands?.evalPrevious()
            ACTION_FAVORITE -> webCommands?.evalToggleFavorite()
        }
        return START_STICKY
    }

    /**
     * Setting mediaSession to null makes any pending artwork post bail out. shutdownNow discards
     * queued downloads and interrupts a running one.
     */
    override fun onDestroy() {
        mediaSession?.isActive = false
        mediaSession?.release()
        mediaSession = null
        artworkExecutor.shutdownNow()
        super.onDestroy()
    }

    /**
     * Any non-http(s) or blank URL clears both bitmaps at once and republishes without touching
     * the network.
     */
    private fun loadArtwork(url: String) {
        // Только https/http — иначе (data: и пр.) сразу чистим обложку, не дёргая сеть.
        if (url.isBlank() || !(url.startsWith("https://") || url.startsWith("http://"))) {
            artworkBitmap = null
            sessionArtwork = null
            applyMetadata()
            refreshNotification()
            return
        }
        // Cookie из WebView передаются в запрос обложки.
        val cookie = try { CookieManager.getInstance().getCookie(url) } catch (e: Exception) { null }
        artworkExecutor.execute {
            var art: Bitmap? = null
            var small: Bitmap? = null
            var conn: HttpURLConnection? = null
            try {
                conn = URL(url).openConnection() as HttpURLConnection
                // The connect timeout is 5 s and the read timeout is 8 s, so a stalled server
                // holds the single download thread for a bounded time.
                conn.connectTimeout = 5000
                conn.readTimeout = 8000
                conn.instanceFollowRedirects = true
                if (!cookie.isNullOrBlank()) conn.setRequestProperty("Cookie", cookie)
                conn.inputStream.use { stream ->
                    val full = BitmapFactory.decodeStream(stream)
                    // The large bitmap is capped at 512 px on its longer side. The small one is
                    // scaled from the large one and capped at 320 px.
                    art = full?.let { scaleDown(it, 512) }
                    small = art?.let { scaleDown(it, 320) }
                }
            } catch (e: Exception) {
                // Any failure yields no artwork, and publishing that result clears the bitmaps
                // left from the previous track.
                art = null; small = null
            } finally {
                conn?.disconnect()
            }
            // Publishes on the main thread after success and failure alike, for a live URL and service.
            Handler(mainLooper).post {
                // A result whose URL has since been replaced is discarded, so only the latest
                // request's artwork is ever applied.
                if (url != artworkUrl || mediaSession == null) return@post
                artworkBitmap = art; sessionArtwork = small
                applyMetadata(); refreshNotification()
            }
        }
    }

    /**
     * The ratio compares maxSide with the longer side. Example: 1024×768 with 512 gives 0.5,
     * producing 512×384. An image of 400×300 gives a ratio of at least 1 and is returned
     * unchanged.
     */
    private fun scaleDown(src: Bitmap, maxSide: Int): Bitmap {
        val w = src.width; val h = src.height
        val r = maxSide.toFloat() / maxOf(w, h)
        if (r >= 1f) return src
        return Bitmap.createScaledBitmap(src, (w * r).toInt(), (h * r).toInt(), true)
    }

    /**
     * The ACTION_ strings are used both to build the PendingIntents and to match them in
     * onStartCommand. CUSTOM_FAVORITE is the session's custom action id. NOTIFICATION_ID is shared
     * by startForeground and notify.
     */
    companion object {
        const val CHANNEL_ID = "lumi_playback"
        const val NOTIFICATION_ID = 1001
        const val ACTION_PLAY = "ru.welvinia.app.action.PLAY"
        const val ACTION_PAUSE = "ru.welvinia.app.action.PAUSE"
        const val ACTION_NEXT = "ru.welvinia.app.action.NEXT"
        const val ACTION_PREV = "ru.welvinia.app.action.PREV"
        const val ACTION_FAVORITE = "ru.welvinia.app.action.FAVORITE"
        const val CUSTOM_FAVORITE = "ru.welvinia.app.custom.FAVORITE"
    }
}
