/*
 * Declares a contract that feeds track metadata and playback state into a playback notification or
 * session and accepts transport commands.
 */
package ru.welvinia.app.media

/** Контракт управления уведомлением/сессией воспроизведения. */
interface PlaybackController {
    fun updateMetadata(title: String, artist: String, album: String, artworkUrl: String, trackId: String)
    fun updatePlaybackState(playing: Boolean, position: Double, duration: Double, playbackRate: Double)
    fun onPlay(); fun onPause(); fun onNext(); fun onPrevious(); fun onSeek(positionSeconds: Double)
}
