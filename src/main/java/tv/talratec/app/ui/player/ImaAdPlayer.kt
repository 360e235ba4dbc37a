/*
 * Plays an IMA ad break over the given container. It adds a full-size PlayerView with no
 * controller and a corner label, then builds an ExoPlayer whose media source factory inserts ads
 * from the ad tag through ImaAdsLoader and plays the content URL with that ad configuration. Each
 * exit path listed here goes through safeFinish, which releases everything and calls onAdFinished
 * only once: all ads completed, skipped, ad break ended, ad error, playback ended, player error,
 * or a 60-second timeout. Calling release() directly tears everything down without calling
 * onAdFinished.
 */
package tv.talratec.app.ui.player

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.ima.ImaAdsLoader
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView

import com.google.ads.interactivemedia.v3.api.AdEvent

class ImaAdPlayer(
    private val context: Context,
    private val container: ViewGroup,
    private val adTagUrl: String,
    private val contentUrl: String,
    private val onAdFinished: () -> Unit
) {
    private var exoPlayer: ExoPlayer? = null
    private var adsLoader: ImaAdsLoader? = null
    private var playerView: PlayerView? = null
    private var adBadgeView: TextView? = null
    /**
     * Once this is true, later events and the timeout do nothing; it is never reset, so an
     * instance finishes only once.
     */
    private var adFinishedCalled = false
    private val timeoutHandler = Handler(Looper.getMainLooper())
    /**
     * This fires safeFinish if no listener has done so before the timeout.
     */
    private val timeoutRunnable = Runnable { safeFinish() }

    private fun safeFinish() {
        if (!adFinishedCalled) {
            adFinishedCalled = true
            // Releasing before the callback removes the ad views and the pending timeout before
            // the caller moves on to content.
            release()
            onAdFinished()
        }
    }

    fun play() {
        playerView = PlayerView(context).apply {
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            useController = false
        }
        container.addView(playerView)
        // This brings the ad view in front of siblings that are already in the container.
        playerView!!.bringToFront()
        container.invalidate()

        adBadgeView = TextView(context).apply {
            text = "Publicidad | El video se reproducira al terminar"
            textSize = 12f
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.argb(180, 0, 0, 0))
            setPadding(16, 8, 16, 8)
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.TOP or Gravity.END
                topMargin = 24
                marginEnd = 24
            }
        }
        container.addView(adBadgeView)

        val loader = ImaAdsLoader.Builder(context)
            .setAdEventListener { event ->
                when (event.type) {
                    AdEvent.AdEventType.ALL_ADS_COMPLETED -> safeFinish()
                    AdEvent.AdEventType.SKIPPED -> safeFinish()
                    // Finishing on AD_BREAK_ENDED stops after the first break, and the release
                    // that follows means any later breaks in the tag are not played by this
                    // instance.
                    AdEvent.AdEventType.AD_BREAK_ENDED -> safeFinish()
                    else -> {}
                }
            }
            .setAdErrorListener { adError ->
                Log.w("TALRATEC_IMA", "IMA AdError ${adError.error?.errorCode}: ${adError.error?.message}")
                safeFinish()
            }
            .build()
        adsLoader = loader

        // The provider hands the same loader to every ads configuration, and the PlayerView serves
        // as the view IMA draws its ad UI into.
        val mediaSourceFactory = DefaultMediaSourceFactory(context)
            .setLocalAdInsertionComponents(
                { loader },
                playerView!!
            )

        exoPlayer = ExoPlayer.Builder(context)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()

        // The loader has to know its player before prepare() below starts loading the ads.
        loader.setPlayer(exoPlayer)
        playerView!!.player = exoPlayer

        val mediaItem = MediaItem.Builder()
            .setUri(Uri.parse(contentUrl))
            .setAdsConfiguration(
                MediaItem.AdsConfiguration.Builder(Uri.parse(adTagUrl)).build()
            )
            .build()

        exoPlayer!!.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // This covers a stream that ends without any IMA completion event.
                if (state == Player.STATE_ENDED) {
                    safeFinish()
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                Log.e("TALRATEC_IMA", "Ad error: ${error.message}")
                safeFinish()
            }
        })

        // The timeout is armed before preparing, and release() removes it.
        timeoutHandler.postDelayed(timeoutRunnable, 60_000L)

        exoPlayer!!.setMediaItem(mediaItem)
        exoPlayer!!.prepare()
        exoPlayer!!.playWhenReady = true
    }

    fun release() {
        // The timeout is removed first, so a direct release() cannot later trigger safeFinish and
        // onAdFinished.
        timeoutHandler.removeCallbacks(timeoutRunnable)
        exoPlayer?.release()
        adsLoader?.release()
        playerView?.let { container.removeView(it) }
        adBadgeView?.let { container.removeView(it) }
        // Clearing the fields makes a second release() remove nothing and release nothing.
        exoPlayer = null
        adsLoader = null
        playerView = null
        adBadgeView = null
    }
}
