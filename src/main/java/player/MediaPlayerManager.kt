/*
 * Sets up one low-importance notification channel when constructed, on API 26 and later, then
 * turns the session's metadata, playback state and token into a media-style notification. The
 * notification has a single action that toggles between Pause and Play. release cancels whatever
 * is posted under the shared id, so the service must post under NOTIFICATION_ID for that cancel to
 * remove it.
 */
package player

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver

/**
 * Builds the playback notification that MusicService posts under id 412.
 */
class MediaPlayerManager(private val context: Context) {
    companion object {
        private const val CHANNEL_ID = "playback"
        const val NOTIFICATION_ID = 412
    }

    /**
     * Nullable: if the system service is missing, channel creation and cancel are both skipped
     * without error.
     */
    val notificationManager: NotificationManager? = context.getSystemService(NotificationManager::class.java)

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager?.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Playback", NotificationManager.IMPORTANCE_LOW))
        }
    }

    fun buildNotification(metadata: MediaMetadataCompat?, state: PlaybackStateCompat, token: MediaSessionCompat.Token?): Notification {
        // Only STATE_PLAYING counts as playing, so paused, stopped, buffering or none all show the
        // Play action.
        val playing = state.state == PlaybackStateCompat.STATE_PLAYING
        val action = NotificationCompat.Action(
            if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
            if (playing) "Pause" else "Play",
            MediaButtonReceiver.buildMediaButtonPendingIntent(context, if (playing) PlaybackStateCompat.ACTION_PAUSE else PlaybackStateCompat.ACTION_PLAY))
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(metadata?.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
            .setContentText(metadata?.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
            .addAction(action)
            .setStyle(MediaStyle().setMediaSession(token).setShowActionsInCompactView(0))
            .build()
    }

    fun release() {
        notificationManager?.cancel(NOTIFICATION_ID)
    }
}
