package tv.talratec.app.ui.livetv

import androidx.media3.exoplayer.ExoPlayer

/**
 * Holds the one live player shared by the channel list and the fullscreen screen, so switching
 * between them keeps the same stream.
 */
object LiveTVPlayerManager {
    var player: ExoPlayer? = null

    /** Releases the shared player and forgets it; the next screen builds a new one. */
    fun release() {
        // The field is cleared after release, so no screen picks up a released player.
        player?.release()
        player = null
    }
}
