/*
 * Test PlaybackService on its own in Robolectric, without the activity. The identity of the posted
 * Notification shows whether a repeated update rebuilt anything. The session's playback state,
 * read through the private mediaSession field, shows when a new position is republished.
 */
package ru.welvinia.app.media

import android.app.Notification
import android.app.NotificationManager
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {

    private val service = Robolectric.buildService(PlaybackService::class.java).create().get()

    private fun notification(): Notification =
        shadowOf(service.getSystemService(NotificationManager::class.java)).getNotification(PlaybackService.NOTIFICATION_ID)

    private fun state(): PlaybackStateCompat =
        (PlaybackService::class.java.getDeclaredField("mediaSession").apply { isAccessible = true }
            .get(service) as MediaSessionCompat).controller.playbackState

    @Test
    fun repeatedMetadataOrFavoriteRebuildsNothing() {
        service.updateMetadata("Song", "Singer", "Record", "", "7")
        val first = notification()
        service.updateMetadata("Song", "Singer", "Record", "", "7")
        // The same instance means identical metadata neither rebuilt nor reposted the
        // notification.
        assertSame(first, notification())

        service.updateFavorite(true)
        val favorite = notification()
        assertNotSame(first, favorite)
        service.updateFavorite(true)
        assertSame(favorite, notification())
    }

    @Test
    fun sessionStateIsRepublishedOnlyForJumpsDurationChangesAndFlips() {
        service.updatePlaybackState(true, 10.0, 200.0, 1.0)
        // Seconds become milliseconds: 10.0 s is 10_000.
        assertEquals(10_000L, state().position)
        // The clock stands still here, so 10 s stays the extrapolated position.
        service.updatePlaybackState(true, 11.0, 200.0, 1.0)
        assertEquals(10_000L, state().position)
        // A 2 s move from the extrapolated 10 s is republished, while the 1 s move was not.
        service.updatePlaybackState(true, 12.0, 200.0, 1.0)
        assertEquals(12_000L, state().position)
        // A change of duration from 200 to 202 republishes even a small 0.5 s move.
        service.updatePlaybackState(true, 12.5, 202.0, 1.0)
        assertEquals(12_500L, state().position)

        // The page reports rate 0.0 while paused, yet the session still shows speed 1.
        service.updatePlaybackState(false, 13.0, 202.0, 0.0)
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state().state)
        assertEquals(1f, state().playbackSpeed)
    }
}
