package tv.talratec.app.ui.player

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

import tv.talratec.app.R
import tv.talratec.app.api.RetrofitClient
import tv.talratec.app.models.Content
import tv.talratec.app.models.Episode
import tv.talratec.app.models.Season
import tv.talratec.app.utils.SessionManager

/**
 * Plays the stream DetailActivity.openPlayer chose (or the title's episode), after the ad when the
 * settings give an ad tag. -1 in the intro and up-next extras means unset.
 */
class PlayerActivity : AppCompatActivity() {

    /** Completed once getSettings has answered or failed; adTag then holds the tag, if any. */
    val adTagReady = CompletableDeferred<Unit>()
    /**
     * A null or empty tag means the stream starts without an ad.
     */
    private var adTag: String? = null

    private lateinit var session: SessionManager
    private lateinit var root: ViewGroup
    private lateinit var playerView: PlayerView
    private lateinit var btnSkipIntro: View
    private lateinit var upNextContainer: View
    private lateinit var upNextCountdown: TextView
    /**
     * Built on the first startContent and reused for every later episode.
     */
    private var exoPlayer: ExoPlayer? = null
    private var adPlayer: ImaAdPlayer? = null
    private var selector: EpisodeSelectorOverlay? = null
    /**
     * Runs on the main looper, because tick and countdown touch views.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var content: Content? = null
    private var contentId = ""
    private var contentTitle = ""
    private var seasonNum = 0
    private var episodeNum = 0
    private var episodeTitle = ""
    private var skipIntroStart = -1
    private var skipIntroEnd = -1
    private var nextEpStart = -1
    /** Episodes still to come, each {url, title, episodeNum, seasonNum}; the head is up next. */
    private var queue = mutableListOf<JSONObject>()
    /** Up next shows once per episode, whether it then plays or is cancelled. */
    private var upNextShown = false
    private var upNextLeft = 0
    /**
     * Counts only ticks while playing, so paused time does not bring the next save closer.
     */
    private var ticks = 0

    /** Every second: the skip intro button, the up-next mark, and progress every 10 s of playback. */
    private val tick = object : Runnable {
        override fun run() {
            val player = exoPlayer ?: return
            // Whole seconds; for example, 65,400 ms gives 65.
            val sec = (player.currentPosition / 1000).toInt()
            // until leaves out the end; with start 30 and end 90, the button shows from 30 through
            // 89.
            val inIntro = skipIntroStart >= 0 && sec in skipIntroStart until skipIntroEnd
            // Focus moves only on the tick where the button first appears, so it is not pulled
            // back every second.
            if (inIntro && btnSkipIntro.visibility != View.VISIBLE) btnSkipIntro.requestFocus()
            btnSkipIntro.visibility = if (inIntro) View.VISIBLE else View.GONE
            // showUpNext returns once upNextShown is set, so calling it every second past the mark
            // shows it once.
            if (nextEpStart > 0 && sec >= nextEpStart) showUpNext()
            if (player.isPlaying && ++ticks % 10 == 0) saveProgressNow()
            // Reschedules itself every second; only onDestroy's removeCallbacksAndMessages stops
            // it.
            handler.postDelayed(this, 1000)
        }
    }

    private val countdown = object : Runnable {
        override fun run() {
            // Shows 10 down to 1, one per second, and on reaching 0 plays the next episode.
            if (upNextLeft <= 0) return playNext()
            upNextCountdown.text = "Siguiente episodio en $upNextLeft s"
            upNextLeft--
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        // Keeps the screen on while this activity is showing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        session = SessionManager(this)
        root = findViewById(R.id.mainContainer)
        playerView = findViewById(R.id.playerView)
        btnSkipIntro = findViewById(R.id.btnSkipIntro)
        upNextContainer = findViewById(R.id.upNextContainer)
        upNextCountdown = findViewById(R.id.upNextCountdown)

        contentId = intent.getStringExtra("content_id") ?: ""
        contentTitle = intent.getStringExtra("content_title") ?: ""
        seasonNum = intent.getIntExtra("season_number", 0)
        episodeNum = intent.getIntExtra("episode_number", 0)
        episodeTitle = intent.getStringExtra("episode_title") ?: ""
        skipIntroStart = intent.getIntExtra("skip_intro_start", -1)
        skipIntroEnd = intent.getIntExtra("skip_intro_end", -1)
        nextEpStart = intent.getIntExtra("next_ep_start", -1)
        val resumeSec = intent.getLongExtra("resume_sec", 0L)
        val cwSeasonNum = intent.getIntExtra("cw_season_num", -1)
        val cwEpisodeNum = intent.getIntExtra("cw_episode_num", -1)
        val directUrl = intent.getStringExtra("direct_url")
        // A missing or empty extra becomes an empty queue; every element must be a JSON object.
        val q = JSONArray(intent.getStringExtra("episode_queue")?.ifEmpty { null } ?: "[]")
        queue = MutableList(q.length()) { q.getJSONObject(it) }
        // next_episode_id is the next episode's URL; the queue, when given, already starts with it.
        val nextUrl = intent.getStringExtra("next_episode_id")
        // The fallback entry is numbered episodeNum + 1 in the same season.
        if (queue.isEmpty() && !nextUrl.isNullOrEmpty()) queue.add(JSONObject().put("url", nextUrl)
            .put("title", intent.getStringExtra("next_episode_title") ?: "").put("episodeNum", episodeNum + 1).put("seasonNum", seasonNum))
        // Year shows only when above 0, and empty genre or classification is dropped; for example,
        // "2021 · Drama".
        findViewById<TextView>(R.id.playerMetaInfo).text = listOfNotNull(
            intent.getIntExtra("content_year", 0).takeIf { it > 0 }?.toString(),
            intent.getStringExtra("content_genre"),
            intent.getStringExtra("content_classification")
        ).filter { it.isNotEmpty() }.joinToString(" · ")
        showInfo()

        btnSkipIntro.setOnClickListener {
            // Intro marks are in seconds; seekTo takes milliseconds.
            exoPlayer?.seekTo(skipIntroEnd * 1000L)
            btnSkipIntro.visibility = View.GONE
        }
        findViewById<View>(R.id.upNextCancel).setOnClickListener {
            // upNextShown stays true, so a cancelled up next does not come back for this episode.
            handler.removeCallbacks(countdown)
            upNextContainer.visibility = View.GONE
        }
        findViewById<View>(R.id.btn_episodes).apply {
            // Only the "movies" category hides the episodes button.
            visibility = if (intent.getStringExtra("content_category") == "movies") View.GONE else View.VISIBLE
            setOnClickListener { showEpisodes() }
        }

        lifecycleScope.launch {
            // A failed call or a non-string value both mean no ad.
            adTag = try { RetrofitClient.api.getSettings().body()?.get("ad_tag_url") as? String } catch (_: Exception) { null }
            // This completes after a failure too, so playback never waits on a failed settings
            // call.
            adTagReady.complete(Unit)
        }
        lifecycleScope.launch {
            // firstStream needs content. If this call fails, content stays null, and without
            // direct_url nothing plays.
            content = try { RetrofitClient.api.getContentById(session.getBearerToken(), contentId).body() } catch (_: Exception) { null }
            val stream = signed(directUrl ?: firstStream(cwSeasonNum, cwEpisodeNum) ?: return@launch)
            awaitAdTagReady()
            val tag = adTag
            if (tag.isNullOrEmpty()) startContent(stream, resumeSec)
            else adPlayer = ImaAdPlayer(this@PlayerActivity, root, tag, stream) {
                adPlayer = null
                startContent(stream, resumeSec)
            }.also { it.play() }
        }
    }

    /**
     * Without direct_url: a series plays the episode at cw_season_num/cw_episode_num, or its first
     * one; a movie plays its first stream link.
     */
    private fun firstStream(cwSeasonNum: Int, cwEpisodeNum: Int): String? {
        val c = content ?: return null
        // No seasons means a movie: its first stream link, or null when it has none.
        if (c.seasons.isEmpty()) return c.streamLinks.firstOrNull()?.url
        val eps = c.seasons.flatMap { s -> s.episodes.map { s to it } }
        // Episode numbers are strings. One that is not numeric never matches, and the first
        // episode of the first season plays instead.
        val (season, ep) = eps.find { it.first.number == cwSeasonNum && it.second.episode.toIntOrNull() == cwEpisodeNum }
            ?: eps.firstOrNull() ?: return null
        return selectEpisode(season, ep)
    }

    /** Makes ep the playing episode, with the rest of its season as the queue; returns its link. */
    private fun selectEpisode(season: Season, ep: Episode): String? {
        // A non-numeric episode number is stored as 0.
        setEpisode(season.number, ep.episode.toIntOrNull() ?: 0, ep.title)
        // The queue holds only the rest of this season after ep, without episodes that have no
        // link; it never moves into the next season.
        queue = season.episodes.drop(season.episodes.indexOf(ep) + 1).filter { it.streamLinks.isNotEmpty() }.map {
            JSONObject().put("url", it.streamLinks.first().url).put("title", it.title)
                .put("episodeNum", it.episode).put("seasonNum", season.number)
        }.toMutableList()
        return ep.streamLinks.firstOrNull()?.url
    }

    /** Intro and up-next marks come from the title's own episode when it is loaded. */
    private fun setEpisode(s: Int, e: Int, title: String) {
        seasonNum = s
        episodeNum = e
        episodeTitle = title
        val ep = content?.seasons?.find { it.number == s }?.episodes?.find { it.episode.toIntOrNull() == e }
        // The episode's own marks win over the title's. nextEpStart has no title-level fallback.
        skipIntroStart = ep?.skipIntroStart ?: content?.skipIntroStart ?: -1
        skipIntroEnd = ep?.skipIntroEnd ?: content?.skipIntroEnd ?: -1
        nextEpStart = ep?.nextEpStart ?: -1
    }

    /** b-cdn.net links only play signed; the link is kept as it is when signing fails. */
    private suspend fun signed(url: String): String {
        // Links on other hosts are played as given.
        if (!url.contains("b-cdn.net")) return url
        return try {
            // An empty signed URL counts as a failure.
            RetrofitClient.api.signUrl(session.getBearerToken(), url).body()?.signedUrl?.ifEmpty { null }
        } catch (_: Exception) { null } ?: url
    }

    private fun play(url: String, startSec: Long) {
        // Signing suspends, so it runs in a coroutine before playback starts.
        lifecycleScope.launch { startContent(signed(url), startSec) }
    }

    /** Plays the stream in the layout's player, from startSec when it is above 0. */
    private fun startContent(url: String, startSec: Long) {
        handler.removeCallbacks(countdown)
        upNextContainer.visibility = View.GONE
        // Resets up next for the episode now starting.
        upNextShown = false
        showInfo()
        // The player is built once, so the listener and tick are attached only once however many
        // episodes play.
        val player = exoPlayer ?: ExoPlayer.Builder(this).build().also { p ->
            exoPlayer = p
            playerView.player = p
            p.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    // The end of a stream also offers up next, which covers episodes with no
                    // nextEpStart mark.
                    if (state == Player.STATE_ENDED) showUpNext()
                }

                override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                    // Every pause saves progress, including the one from onPause.
                    if (!playWhenReady) saveProgressNow()
                }
            })
            handler.post(tick)
        }
        // A negative start plays from 0; seconds are turned into milliseconds.
        player.setMediaItem(MediaItem.fromUri(url), startSec.coerceAtLeast(0) * 1000)
        player.prepare()
        player.playWhenReady = true
    }

    private fun showInfo() {
        findViewById<TextView>(R.id.playerTitle).text = contentTitle
        findViewById<TextView>(R.id.playerEpisodeInfo).apply {
            text = "T${seasonNum}E${episodeNum} · $episodeTitle"
            // Hidden when seasonNum is 0, as for a movie.
            visibility = if (seasonNum > 0) View.VISIBLE else View.GONE
        }
    }

    /** Shows the queue head with a 10 s countdown, then plays it; nothing when the queue is empty. */
    private fun showUpNext() {
        // With an empty queue nothing shows, and upNextShown stays false.
        val next = queue.firstOrNull() ?: return
        if (upNextShown) return
        upNextShown = true
        findViewById<TextView>(R.id.upNextTitle).text = next.optString("title")
        upNextContainer.visibility = View.VISIBLE
        findViewById<View>(R.id.upNextCancel).requestFocus()
        upNextLeft = 10
        handler.post(countdown)
    }

    /** episodeNum arrives as a string or a number, so it is read as a string. */
    private fun playNext() {
        // Removing the head moves the queue forward one episode.
        val next = queue.removeFirstOrNull() ?: return
        setEpisode(next.optInt("seasonNum"), next.optString("episodeNum").toIntOrNull() ?: 0, next.optString("title"))
        play(next.optString("url"), 0)
    }

    /** Opens the title's seasons on the playing one; choosing an episode plays it from the start. */
    private fun showEpisodes() {
        val c = content ?: return
        selector = EpisodeSelectorOverlay(this, root, c.title, c.backdrop, c.seasons, seasonNum, episodeNum, seasonNum) { ep, season ->
            selectEpisode(season, ep)?.let { play(it, 0) }
        }.also { it.show() }
    }

    /** Sent off the main thread; DetailActivity reads current_sec, season_num and episode_num back. */
    private fun saveProgressNow() {
        val player = exoPlayer ?: return
        // An unknown duration is negative, so it is clamped and sent as 0.
        val payload = mapOf(
            "content_id" to contentId,
            "current_sec" to player.currentPosition / 1000,
            "duration_sec" to player.duration.coerceAtLeast(0) / 1000,
            "season_num" to seasonNum,
            "episode_num" to episodeNum
        )
        // The token is read on the main thread before switching to IO.
        val token = session.getBearerToken()
        lifecycleScope.launch(Dispatchers.IO) { saveProgress(payload, token) }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back closes the episode selector before it leaves the player.
        if (keyCode == KeyEvent.KEYCODE_BACK && selector?.isVisible() == true) {
            selector?.hide()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /** Pausing the player saves the progress through its listener. */
    override fun onPause() {
        super.onPause()
        // The pause changes playWhenReady, and the listener saves progress.
        exoPlayer?.pause()
    }

    override fun onDestroy() {
        // Stops tick and countdown so neither touches the player after it is released.
        handler.removeCallbacksAndMessages(null)
        adPlayer?.release()
        // The view lets go of the player before the player is released.
        playerView.player = null
        exoPlayer?.release()
        super.onDestroy()
    }
}
