/*
 * One process-wide object holds the shared playback state as plain mutable fields with no locking.
 * Values stay until a caller overwrites them.
 */
package repository

import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat

/**
 * What the Flutter side writes and MusicService reads.
 */
object MediaRepository {
    private const val ROOT_ID = "root"

    // One flat list, served for any parent id.
    val children: MutableList<MediaBrowserCompat.MediaItem> = mutableListOf()
    /**
     * Null means no track is set.
     */
    var currentMetadata: MediaMetadataCompat? = null
    var isPlaying = false
    var playbackPosition = 0L // ms

    fun getRootId(): String = ROOT_ID
}
