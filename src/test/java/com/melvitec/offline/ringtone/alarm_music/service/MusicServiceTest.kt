/*
 * Runs MusicService under Robolectric and drives its session callback directly instead of going
 * through a controller. publish writes the shared repository fields and then calls onAddQueueItem,
 * which is the signal the tests use to make the service refresh its session and notification.
 * Results are read back through a controller, the shadow notification manager and the service's
 * shadow. The repository and engine cache outlive each test, so setUp clears them first.
 */
package com.melvitec.offline.ringtone.alarm_music.service

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat.*
import androidx.media.MediaBrowserServiceCompat
import com.melvitec.offline.ringtone.alarm_music.MainActivity
import flutterbridge.FlutterMediaBridge
import io.flutter.embedding.engine.FlutterEngineCache
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import repository.MediaRepository

@RunWith(RobolectricTestRunner::class)
class MusicServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val description = MediaDescriptionCompat.Builder().build()
    private lateinit var service: MusicService
    private lateinit var callback: MusicService.MediaSessionCallback

    @Before
    fun setUp() {
        MediaRepository.currentMetadata = null
        // Putting null clears any engine left by an earlier test, so transport commands have no
        // target until MainActivity is set up again.
        FlutterEngineCache.getInstance().put(FlutterMediaBridge.ENGINE_ID, null)
        service = Robolectric.setupService(MusicService::class.java)
        callback = service.MediaSessionCallback()
    }

    /**
     * Runs queued main-looper tasks so that browser connection and subscription callbacks are
     * delivered before the asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun connect(): MediaBrowserCompat {
        val component = ComponentName(app, MusicService::class.java)
        // Binds the component to this service's binder, so the browser connects to the instance
        // under test instead of creating a new one.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)))
        val browser = MediaBrowserCompat(app, component, MediaBrowserCompat.ConnectionCallback(), null)
        browser.connect()
        idle()
        return browser
    }

    private fun track(title: String) = MediaMetadataCompat.Builder().putString(MediaMetadataCompat.METADATA_KEY_TITLE, title).build()

    private fun publish(metadata: MediaMetadataCompat?, playing: Boolean, position: Long = 0) {
        MediaRepository.currentMetadata = metadata
        MediaRepository.isPlaying = playing
        MediaRepository.playbackPosition = position
        // The queue item carries nothing; the repository fields set above are what each test
        // varies.
        callback.onAddQueueItem(description)
    }

    private fun state() = MediaControllerCompat(app, service.sessionToken!!).playbackState

    private fun assertState(state: Int, position: Long, actions: Long) {
        assertEquals(state, state().state)
        assertEquals(position, state().position)
        // Only these three action bits are compared, so any other actions the session advertises
        // do not affect the check.
        assertEquals(actions, state().actions and (ACTION_PLAY or ACTION_PAUSE or ACTION_SEEK_TO))
    }

    /**
     * Reads the private mediaSession field by reflection, so renaming that field in MusicService
     * breaks this helper.
     */
    private fun sessionActive() = MusicService::class.java.getDeclaredField("mediaSession")
        .apply { isAccessible = true }.get(service).let { (it as MediaSessionCompat).isActive }

    /**
     * 412 matches MediaPlayerManager.NOTIFICATION_ID.
     */
    private fun notification412() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(412)

    private fun foreground() = shadowOf(service).lastForegroundNotification

    // A null intent means the manifest's MediaButtonReceiver was not found.
    private fun Notification.action() = actions.single().apply { assertNotNull(actionIntent) }.title.toString()

    @Test
    fun appStartRegistersTheEngineAndConnectsABrowserToTheSession() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNotNull(FlutterMediaBridge.getEngine())
        assertEquals(service.sessionToken, connect().sessionToken)
    }

    @Test
    fun browseServesTheRepositoryChildrenForAnyParent() {
        val browser = connect()
        val loaded = mutableMapOf<String, List<String?>>()
        val subscription = object : MediaBrowserCompat.SubscriptionCallback() {
            override fun onChildrenLoaded(parentId: String, children: MutableList<MediaItem>) {
                loaded[parentId] = children.map { it.mediaId }
            }
        }
        MediaRepository.children.clear()
        // Subscribed while the list is empty, so "other" must load an empty list; the root is
        // subscribed after "a" and "b" are added.
        browser.subscribe("other", subscription)
        idle()
        MediaRepository.children += listOf("a", "b").map { MediaItem(MediaDescriptionCompat.Builder().setMediaId(it).build(), 0) }
        browser.subscribe(browser.root, subscription)
        idle()
        // Both ids get the same single list, which shows that the parent id is ignored.
        assertEquals(mapOf("other" to emptyList(), MediaRepository.getRootId() to listOf("a", "b")), loaded)
    }

    @Test
    fun lifecycleReleasesOnDestroyAndStopsWithTheTask() {
        publish(track("One"), playing = true)
        assertNotNull(notification412())
        service.onTaskRemoved(Intent())
        // Removing the task makes the service stop itself, but only onDestroy cancels notification
        // 412.
        assertTrue(shadowOf(service).isStoppedBySelf)
        service.onDestroy()
        assertNull(notification412())
    }

    @Test
    fun publishSetsStateAndStartsTheForegroundNotification() {
        publish(track("One"), playing = true, position = 1500)
        assertTrue(sessionActive())
        assertState(STATE_PLAYING, 1500, ACTION_PAUSE or ACTION_SEEK_TO)
        // publish also starts the service, not just binds it, so it can keep running in the
        // foreground.
        assertEquals(ComponentName(app, MusicService::class.java), shadowOf(app).nextStartedService.component)
        assertEquals(412, shadowOf(service).lastForegroundNotificationId)
        assertEquals("One", foreground().extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Pause", foreground().action())

        publish(track("Two"), playing = false, position = 300)
        assertState(STATE_PAUSED, 300, ACTION_PLAY)
        assertEquals("Two", foreground().extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Play", foreground().action())
    }

    @Test
    fun refreshWithUnchangedMetadataUpdatesStateAndNotification() {
        val one = track("One")
        publish(one, playing = true)
        // first is the playing notification; later publishes are checked for whether they replace
        // it.
        val first = foreground()
        publish(one, playing = false, position = 700)
        assertState(STATE_PAUSED, 700, ACTION_PLAY)
        assertEquals("Play", notification412().action())
        // While paused with unchanged metadata, 412 is updated to show Play but the foreground
        // notification is not replaced.
        assertSame(first, foreground())

        publish(one, playing = true, position = 900)
        assertState(STATE_PLAYING, 900, ACTION_PAUSE or ACTION_SEEK_TO)
        // Resuming play posts a new foreground notification.
        assertNotSame(first, foreground())
    }

    @Test
    fun removeQueueItemMakesTheNextAddPrepareAgain() {
        MediaRepository.currentMetadata = track("One")
        callback.onPrepare()
        // onPrepare alone sets no playback state and starts no foreground notification.
        assertNull(state())
        assertNull(foreground())

        publish(MediaRepository.currentMetadata, playing = true)
        callback.onRemoveQueueItem(description)
        // Prepared again, the paused notification becomes the foreground one.
        publish(MediaRepository.currentMetadata, playing = false)
        assertEquals("Play", foreground().action())
    }

    private fun sendTransportControls() {
        callback.onPlay()
        callback.onPause()
        callback.onSeekTo(4200)
        callback.onSkipToNext()
        callback.onSkipToPrevious()
        callback.onStop()
    }

    @Test
    fun transportControlsReachTheFlutterEngineAndAreDroppedWithoutOne() {
        // No engine exists yet, so this first batch must be dropped; only the second batch may
        // appear in calls.
        sendTransportControls()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        publish(track("One"), playing = true)
        sendTransportControls()
        // substringAfter strips the channel name, leaving "method argument", for example "seekTo
        // 4200".
        val calls = FlutterMediaBridge.getEngine()!!.dartExecutor.received.map { it.substringAfter(' ') }
        assertEquals(listOf("play null", "pause null", "seekTo 4200", "skipToNext null", "skipToPrevious null", "stop null"), calls)
        // The last command is onStop, after which the session is no longer active.
        assertFalse(sessionActive())
    }
}
