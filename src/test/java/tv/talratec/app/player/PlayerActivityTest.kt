/*
 * Robolectric tests for PlayerActivity: which stream is chosen, resume position, skip intro, CDN
 * link signing, saving progress on pause, the up-next countdown, the episode selector and ad
 * playback. setUp derives the stub's media URL base and a bearer header. Intents are built from
 * typed extra pairs, and player() waits until the PlayerView's player has a media item before any
 * assertion. A generated 60 s silent WAV gives the player a duration long enough for the
 * time-based features, while the stub's shorter mp3 is handled by assertStartsAt.
 */
package tv.talratec.app.player

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import tv.talratec.app.R
import tv.talratec.app.TestSupport
import tv.talratec.app.api.RetrofitClient
import tv.talratec.app.ui.detail.DetailActivity
import tv.talratec.app.ui.player.PlayerActivity
import tv.talratec.stub.BackendStub
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {

    /**
     * Full Authorization header value for direct API calls.
     */
    private lateinit var bearer: String
    private lateinit var media: String

    @Before fun setUp() {
        // Media base: the backend URL without its "/api" suffix, plus "/media/".
        media = TestSupport.backend().removeSuffix("/api") + "/media/"
        bearer = "Bearer " + TestSupport.signIn()
    }

    private fun intent(vararg extras: Pair<String, Any>) =
        Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java).apply {
            // Int and Long values keep their extra types, so 12L is put as a Long and 10 as an
            // Int. Anything else, the queue JSON included, is put as its string.
            extras.forEach { (k, v) -> when (v) { is Int -> putExtra(k, v); is Long -> putExtra(k, v); else -> putExtra(k, v.toString()) } }
        }

    private fun start(vararg extras: Pair<String, Any>): PlayerActivity =
        Robolectric.buildActivity(PlayerActivity::class.java, intent(*extras)).setup().get()

    /** The content player once a stream has been set on it. */
    private fun PlayerActivity.player(): Player {
        val view = findViewById<PlayerView>(R.id.playerView)
        // Waits until the activity has attached a player that has a media item loaded.
        TestSupport.waitUntil { view.player?.currentMediaItem != null }
        return view.player!!
    }

    private fun Player.uri() = currentMediaItem!!.localConfiguration!!.uri.toString()
    /** The stub's mp3 is shorter than any resume point: once the player knows that, it holds the start at its end. */
    private fun Player.assertStartsAt(ms: Long) =
        assertTrue("$currentPosition of $duration", currentPosition >= minOf(ms, duration.takeIf { it > 0 } ?: ms))

    /** A 60 s silent WAV (1 kHz, 8 bit), long enough for resume, intro and up-next positions. */
    private val longWav: String by lazy {
        // 60,000 samples of 0x80, the 8-bit PCM midpoint (silence). At 1000 samples per second
        // that is 60 s.
        val data = ByteArray(60_000) { 0x80.toByte() }
        // 44-byte little-endian header: RIFF size 36 + data length, 16-byte fmt chunk, format 1
        // (PCM), 1 channel, 1000 Hz, byte rate 1000, block align 1, 8 bits, then the data chunk
        // size.
        val head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + data.size)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(1000).putInt(1000).putShort(1).putShort(8)
            .put("data".toByteArray()).putInt(data.size)
        // The temp file is removed at JVM exit. Its file URI is passed as direct_url.
        val f = File.createTempFile("long", ".wav").apply { deleteOnExit(); writeBytes(head.array() + data) }
        Uri.fromFile(f).toString()
    }
    private fun PlayerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun idleFor(sec: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(sec))
    private fun RecyclerView.click(pos: Int) {
        // Waits until the row is bound. Clicking earlier would throw on the !!.
        TestSupport.waitUntil { findViewHolderForAdapterPosition(pos) != null }
        findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
    }

    @Test fun playOnDetailPlaysTheResumedEpisode() {
        val detail = Robolectric.buildActivity(DetailActivity::class.java, Intent(RuntimeEnvironment.getApplication(), DetailActivity::class.java)
            .putExtra("content_id", "s1").putExtra("content_title", "Ciudad Sin Nombre").putExtra("content_category", "series")).setup().get()
        val play = detail.findViewById<ViewGroup>(R.id.btnPlayContainer)
        // Waits until the episodes are shown and the play button's second child reads the resume
        // label.
        TestSupport.waitUntil { detail.findViewById<View>(R.id.episodesSection).visibility == View.VISIBLE && (play.getChildAt(1) as TextView).text == "Reanudar T1E2" }
        // Twenty rounds of looper idle with 25 ms sleeps let work posted from background threads
        // land before the click.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }
        play.performClick()
        val a = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(detail).nextStartedActivity).setup().get()
        val p = a.player()
        assertEquals(media + "stream.mp3", p.uri())
        // The resumed episode starts at 610 s, or at the mp3's end if the mp3 is shorter.
        p.assertStartsAt(610_000L)
        assertEquals(listOf("Ciudad Sin Nombre", "T1E2 · La calle vacía"), listOf(a.text(R.id.playerTitle), a.text(R.id.playerEpisodeInfo)))
    }

    @Test fun directUrlPlaysFromResume_skipIntroShowsInItsWindowAndSeeksToItsEnd() {
        val a = start("content_id" to "m1", "content_title" to "Horizonte Rojo", "content_category" to "movies",
            "direct_url" to longWav, "resume_sec" to 12L, "skip_intro_start" to 10, "skip_intro_end" to 40)
        val p = a.player()
        assertEquals(longWav, p.uri())
        // Exactly 12,000 ms: resume_sec 12 fits inside the WAV's 60 s.
        assertEquals(12_000L, p.currentPosition)
        assertEquals(View.GONE, a.findViewById<View>(R.id.playerEpisodeInfo).visibility)
        idleFor(1)
        val skip = a.findViewById<View>(R.id.btnSkipIntro)
        // One second later the position is inside the 10–40 s intro window, so the skip button
        // shows.
        assertEquals(View.VISIBLE, skip.visibility)
        skip.performClick()
        // Skipping seeks to skip_intro_end: 40 s is 40,000 ms.
        assertEquals(40_000L, p.currentPosition)
        idleFor(1)
        // Past the window end the button hides again.
        assertEquals(View.GONE, skip.visibility)
    }

    @Test fun cdnLinksAreSigned_withoutDirectUrlTheTitlesEpisodeOrFirstLinkIsChosen() {
        val cdn = start("content_id" to "m1", "content_title" to "Horizonte Rojo", "direct_url" to media + "b-cdn.net/stream.mp3", "resume_sec" to 20L)
        val p = cdn.player()
        // A direct URL on the CDN host gets a token query appended.
        assertTrue(p.uri(), p.uri().startsWith(media + "b-cdn.net/stream.mp3?token="))
        p.assertStartsAt(20_000L)

        // With no direct URL, cw_season_num 2 and cw_episode_num 2 pick T2E2.
        val resumed = start("content_id" to "s1", "content_title" to "Ciudad Sin Nombre", "cw_season_num" to 2, "cw_episode_num" to 2)
        assertEquals(media + "stream.mp3", resumed.player().uri())
        assertEquals("T2E2 · El archivo", resumed.text(R.id.playerEpisodeInfo))

        // With no episode hints at all, the first episode, T1E1, is chosen.
        val first = start("content_id" to "s2", "content_title" to "Órbita Cero")
        first.player()
        assertEquals("T1E1 · Despegue", first.text(R.id.playerEpisodeInfo))

        // A movie plays its link, and the episode line is hidden.
        val movie = start("content_id" to "m2", "content_title" to "La Casa del Eco", "content_category" to "movies")
        assertEquals(media + "stream.mp3", movie.player().uri())
        assertEquals(View.GONE, movie.findViewById<View>(R.id.playerEpisodeInfo).visibility)
    }

    @Test fun pausingSavesProgressThatTheBackendReturns() {
        val ctl = Robolectric.buildActivity(PlayerActivity::class.java, intent("content_id" to "s2", "content_title" to "Órbita Cero",
            "season_number" to 2, "episode_number" to 1, "direct_url" to longWav, "resume_sec" to 30L)).setup()
        // Seeking to 45 s, then pausing, triggers a progress save.
        ctl.get().player().seekTo(45_000)
        ctl.pause()
        fun saved() = runBlocking { RetrofitClient.api.getContentProgress(bearer, "s2") }.body()!!
        // The saved values come back as Doubles, so 45 s reads as 45.0.
        TestSupport.waitUntil { saved()["current_sec"] == 45.0 }
        // Season and episode come from the season_number and episode_number extras.
        assertEquals(listOf(2.0, 1.0), listOf(saved()["season_num"], saved()["episode_num"]))
    }

    @Test fun upNextPlaysTheQueueHeadAfterTheCountdown_cancelHidesIt() {
        // A two-episode queue. episodeNum is a string "2" in the first entry and an int 3 in the
        // second, so both forms go through the activity's parsing.
        val queue = JSONArray().put(JSONObject().put("url", media + "stream.mp3?e=2").put("title", "La calle vacía").put("episodeNum", "2").put("seasonNum", 1))
            .put(JSONObject().put("url", media + "stream.mp3?e=3").put("title", "Sin salida").put("episodeNum", 3).put("seasonNum", 1))
        // next_ep_start 10 lies below resume 12, so up-next shows within a second of starting.
        val extras = arrayOf("content_id" to "s1", "content_title" to "Ciudad Sin Nombre", "season_number" to 1, "episode_number" to 1,
            "episode_title" to "El mapa", "direct_url" to longWav, "resume_sec" to 12L, "next_ep_start" to 10, "episode_queue" to queue.toString())

        val cancelled = start(*extras)
        val p1 = cancelled.player()
        idleFor(1)
        val box = cancelled.findViewById<View>(R.id.upNextContainer)
        assertEquals(View.VISIBLE, box.visibility)
        assertEquals("La calle vacía", cancelled.text(R.id.upNextTitle))
        // Cancel hides the box, and 12 s later the WAV is still the loaded item.
        cancelled.findViewById<View>(R.id.upNextCancel).performClick()
        assertEquals(View.GONE, box.visibility)
        idleFor(12)
        assertEquals(longWav, p1.uri())

        val a = start(*extras)
        val p = a.player()
        idleFor(1)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.upNextContainer).visibility)
        // Without cancel, 11 more seconds finish the countdown and the queue head (e=2) plays.
        idleFor(11)
        TestSupport.waitUntil { p.uri() == media + "stream.mp3?e=2" }
        assertEquals("T1E2 · La calle vacía", a.text(R.id.playerEpisodeInfo))
    }

    @Test fun episodeSelectorPlaysTheChosenEpisode() {
        val a = start("content_id" to "s1", "content_title" to "Ciudad Sin Nombre", "season_number" to 1, "episode_number" to 1,
            "episode_title" to "El mapa", "direct_url" to longWav)
        val p = a.player()
        a.findViewById<View>(R.id.btn_episodes).performClick()
        assertEquals("Ciudad Sin Nombre", a.text(R.id.epSelectorTitle))
        // Season tab 1 is season 2 and grid position 2 is episode 3, which gives T2E3.
        a.findViewById<RecyclerView>(R.id.epSelectorSeasonTabs).click(1)
        a.findViewById<RecyclerView>(R.id.epSelectorGrid).click(2)
        TestSupport.waitUntil { p.uri() == media + "stream.mp3" }
        assertEquals("T2E3 · Final abierto", a.text(R.id.playerEpisodeInfo))
        // After a choice, the selector's views are removed from the hierarchy.
        assertNull(a.findViewById<View>(R.id.epSelectorGrid))
    }

    @Test fun withAnAdTagTheContentStartsAfterTheAd() {
        // The stub serves an ad tag, so the activity goes through its ad path first.
        BackendStub.setAdTag("https://ads.example/vast.xml")
        val a = start("content_id" to "m3", "content_title" to "Vecinos en Apuros", "direct_url" to media + "stream.mp3")
        val root = a.findViewById<ViewGroup>(R.id.mainContainer)
        // The layout's own children: the ad's views may already be in the container at this point.
        val children = a.layoutInflater.inflate(R.layout.activity_player, null).findViewById<ViewGroup>(R.id.mainContainer).childCount
        assertEquals(media + "stream.mp3", a.player().uri())
        // Logs under the IMA tag show the ad path ran.
        assertTrue(ShadowLog.getLogsForTag("TALRATEC_IMA").isNotEmpty())
        // Once content plays, the container holds only its own children again, with no ad views
        // left.
        assertEquals(children, root.childCount)
    }
}
