/*
 * Runs a media browser service whose session forwards transport controls to a Flutter engine
 * through FlutterMediaBridge, and keeps the session state and foreground notification in step with
 * MediaRepository. onCreate builds the notification controller, the session and the player
 * manager, in that order, before any callback can use them. Queue-item additions act as the sync
 * signal. New repository metadata goes through onPrepare, which sets the metadata, activates the
 * session and promotes the service to the foreground. Unchanged metadata only refreshes the
 * playback state and the notification. MediaRepository's currentMetadata, isPlaying and
 * playbackPosition are the shared state that every state and notification is built from.
 */
package com.melvitec.offline.ringtone.alarm_music.service

import android.app.Notification
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.media.MediaBrowserServiceCompat
import flutterbridge.FlutterMediaBridge
import player.MediaPlayerManager
import repository.MediaRepository

class MusicService : MediaBrowserServiceCompat() {
    companion object {
        private val TAG = "MusicService"
    }

    /**
     * Set to true on the first move to the started state and never reset here, so
     * startForegroundService is requested at most once per service instance.
     */
    private var isForegroundService = false
    private var mediaSession: MediaSessionCompat? = null
    private var notificationController: NotificationController? = null
    private var mediaPlayerManager: MediaPlayerManager? = null

    /**
     * Every client gets the same root, and no root extras are sent.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot? {
        Log.d(TAG, "onGetRoot")
        return BrowserRoot(MediaRepository.getRootId(), null)
    }

    /**
     * parentMediaId is ignored; any parent receives the full repository list, sent synchronously.
     */
    override fun onLoadChildren(parentMediaId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        Log.d(TAG, "onLoadChildren")
        result.sendResult(MediaRepository.children)
    }

    override fun onCreate() {
        super.onCreate()
        notificationController = NotificationController()
        mediaSession = MediaSessionCompat(this, "MusicService").apply {
            setCallback(MediaSessionCallback())
            @Suppress("DEPRECATION")
            setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS or MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS)
            // Inside apply, sessionToken resolves to the new session's token. Publishing it on the
            // service lets browser clients connect, and the service accepts this only once.
            this@MusicService.sessionToken = sessionToken
        }
        // Created after the session so that notifications built later can use the published
        // session token.
        mediaPlayerManager = MediaPlayerManager(this@MusicService)
        Log.d(TAG, "onCreate")
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaPlayerManager?.release()
        mediaSession?.release()
        Log.d(TAG, "onDestroy: MediaPlayerManager stopped, and MediaSession released")
    }

    /**
     * Swiping the app away from recents ends the service instead of leaving it running without a
     * UI.
     */
    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)
        stopSelf()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return super.onStartCommand(intent, flags, startId)
    }

    inner class NotificationController {
        /**
         * Builds the notification from the repository metadata and the given state. It then calls
         * startForeground every time, so repeated calls also refresh the foreground notification.
         * Any exception from startForeground is logged and swallowed.
         */
        fun moveServiceToStartedState(state: PlaybackStateCompat) {
            Log.d(TAG, "moveServiceToStartedState")
            val notification: Notification? = mediaPlayerManager?.buildNotification(MediaRepository.currentMetadata, state, sessionToken)
            // Starting the service explicitly keeps it alive after browser clients unbind.
            if (!isForegroundService) {
                ContextCompat.startForegroundService(this@MusicService, Intent(this@MusicService, MusicService::class.java))
                isForegroundService = true
            }
            try {
                startForeground(MediaPlayerManager.NOTIFICATION_ID, notification)
            } catch (e: Throwable) {
                e.printStackTrace()
                Log.d(TAG, e.message ?: "")
            }
        }

        fun updateNotificationForPause(state: PlaybackStateCompat) {
            Log.d(TAG, "updateNotificationForPause");
            val notification: Notification? = mediaPlayerManager?.buildNotification(MediaRepository.currentMetadata, state, sessionToken)
            // The id matches the foreground notification, so the paused version replaces it in
            // place.
            mediaPlayerManager?.notificationManager?.notify(MediaPlayerManager.NOTIFICATION_ID, notification)
        }
    }


    inner class MediaSessionCallback : MediaSessionCompat.Callback() {
        /**
         * The last metadata pushed to the session; it is compared with the repository to tell a
         * new track from a state refresh.
         */
        private var currentMetadata: MediaMetadataCompat? = null;

        /**
         * Produces only PLAYING or PAUSED, at speed 1, with the repository position stamped at
         * elapsedRealtime so controllers can extrapolate progress while playing.
         */
        fun buildPlaybackState(): PlaybackStateCompat {
            val stateBuilder = PlaybackStateCompat.Builder()
            if (MediaRepository.isPlaying) {
                stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, MediaRepository.playbackPosition, 1f, SystemClock.elapsedRealtime())
                stateBuilder.setActions(getActionsForState(PlaybackStateCompat.STATE_PLAYING))
            } else {
                stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, MediaRepository.playbackPosition, 1f, SystemClock.elapsedRealtime())
                stateBuilder.setActions(getActionsForState(PlaybackStateCompat.STATE_PAUSED))
            }
            return stateBuilder.build()
        }

        /**
         * The description is only logged; the decision rests on repository metadata. Example: the
         * session holds A and the repository now holds B, so B is stored and prepared. If both
         * hold A, only the state and notification are rebuilt, playing keeps the service
         * foreground and paused replaces the notification.
         */
        override fun onAddQueueItem(description: MediaDescriptionCompat) {
            if (currentMetadata != MediaRepository.currentMetadata) {
                Log.d(TAG, "onAddQueueItem: ${description.title}")
                currentMetadata = MediaRepository.currentMetadata
                onPrepare()
            } else {
                val state = buildPlaybackState()

                Log.d(TAG, "onAddQueueItem: $state")
                if (MediaRepository.isPlaying) {
                    notificationController?.moveServiceToStartedState(state)
                } else {
                    notificationController?.updateNotificationForPause(state)
                }
                mediaSession?.setPlaybackState(state) // 同步播放状态
            }
        }

        /**
         * Only forwards the request; if no engine is registered it is dropped. The session state
         * changes on the next queue-item signal, not here.
         */
        override fun onPause() {
            Log.d(TAG, "onPause")
            val engine = FlutterMediaBridge.getEngine();
            if (engine != null) {
                FlutterMediaBridge.pause(engine)
            }
        }

        override fun onPlay() {
            val engine = FlutterMediaBridge.getEngine();
            if (engine != null) {
                FlutterMediaBridge.play(engine)
            }
            Log.d(TAG, "onPlayFromMediaId: MediaSession active")
        }

        override fun onPrepare() {
            Log.d(TAG, "onPrepare" + currentMetadata)
            // With nothing recorded, the session is neither activated nor given a state.
            if (currentMetadata == null) return
            mediaSession?.setMetadata(currentMetadata); // 设置媒体元数据
            // Activation happens once; later prepares leave an already active session alone.
            if (mediaSession?.isActive == false) {
                mediaSession?.isActive = true
            }
            val state = buildPlaybackState()

            mediaSession?.setPlaybackState(state) // 同步播放状态
            notificationController?.moveServiceToStartedState(state)
        }

        /**
         * Clearing the record makes the next queue-item signal take the prepare path even if the
         * repository metadata is unchanged.
         */
        override fun onRemoveQueueItem(description: MediaDescriptionCompat) {
            Log.d(TAG, "onRemoveQueueItem")
            currentMetadata = null
        }

        /**
         * The position is passed to Flutter unchanged.
         */
        override fun onSeekTo(position: Long) {
            Log.d(TAG, "onSeekTo");
            val engine = FlutterMediaBridge.getEngine();
            if (engine != null) {
                FlutterMediaBridge.seekTo(engine, position)
            }
        }

        override fun onSkipToNext() {
            Log.d(TAG, "onSkipToNext");
            val engine = FlutterMediaBridge.getEngine();
            if (engine != null) {
                FlutterMediaBridge.skipToNext(engine)
            }
        }

        override fun onSkipToPrevious() {
            Log.d(TAG, "onSkipToPrevious");
            val engine = FlutterMediaBridge.getEngine();
            if (engine != null) {
                FlutterMediaBridge.skipToPrevious(engine)
            }
        }

        override fun onStop() {
            // The session is deactivated before the engine is told to stop, even when no engine is
            // available.
            mediaSession?.isActive = false
            val engine = FlutterMediaBridge.getEngine();
            if (engine != null) {
                FlutterMediaBridge.stop(engine)
            }
        }

        /**
         * Every state shares media-id play, search play and skip actions. Example: PLAYING adds
         * stop, pause and seek, so controllers show a pause button and a seek bar. PAUSED adds
         * play and stop instead.
         */
        private fun getActionsForState(state: Int): Long {
            val actions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID or PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH or PlaybackStateCompat.ACTION_SKIP_TO_NEXT or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
            return when (state) {
                PlaybackStateCompat.STATE_STOPPED -> actions or PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE
                PlaybackStateCompat.STATE_PAUSED -> actions or PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_STOP
                PlaybackStateCompat.STATE_PLAYING -> actions or PlaybackStateCompat.ACTION_STOP or PlaybackStateCompat.ACTION_PAUSE or PlaybackStateCompat.ACTION_SEEK_TO
                else -> actions or PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_STOP or PlaybackStateCompat.ACTION_PAUSE
            }
        }
    }
}
