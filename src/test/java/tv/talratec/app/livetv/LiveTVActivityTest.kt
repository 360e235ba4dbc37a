/*
 * Robolectric tests for the live TV channel list and its fullscreen player, run against the
 * backend that setUp starts, with assertions read off the shared LiveTVPlayerManager player's
 * current media item. Each test signs in, then start() opens the list screen and waits until all
 * three channel names are on screen. The helpers idle the main looper before reading rows so the
 * RecyclerView has laid out, and they fetch EPG and favorites straight from the backend with the
 * same bearer token so that expected values come from the same data the screens use. tearDown
 * releases the shared player so the next test starts without one.
 */
package tv.talratec.app.livetv

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.media3.common.Player
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.talratec.app.R
import tv.talratec.app.TestSupport
import tv.talratec.app.models.Content
import tv.talratec.app.models.EpgResponse
import tv.talratec.app.ui.livetv.LiveTVActivity
import tv.talratec.app.ui.livetv.LiveTVFullscreenActivity
import tv.talratec.app.ui.livetv.LiveTVPlayerManager

@RunWith(RobolectricTestRunner::class)
class LiveTVActivityTest {

    /**
     * Expected channel titles in backend order. start() waits for exactly this list, and the
     * search and tab checks compare back to it.
     */
    private val all = listOf("Noticias 24", "Deportes Max", "Cine Clásico")

    @Before
    fun setUp() { TestSupport.backend() }

    /** The shared player outlives a test's activities: drop it so the next test builds its own. */
    @After
    fun tearDown() = LiveTVPlayerManager.release()

    /**
     * The base URL comes from the "api.base" system property and the token goes in as a Bearer
     * header. The whole body is returned as text, and a 4xx or 5xx reply makes inputStream throw,
     * which fails the test.
     */
    private fun get(path: String, token: String): String {
        val c = URL(System.getProperty("api.base") + path).openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", "Bearer $token")
        return c.inputStream.bufferedReader().readText()
    }

    /**
     * The anonymous TypeToken keeps the List<Content> element type that erasure would lose, so
     * Gson builds Content objects and not maps.
     */
    private fun favoriteIds(token: String): List<String> =
        Gson().fromJson<List<Content>>(get("/content/live/favorites", token), object : TypeToken<List<Content>>() {}.type).map { it.id }

    /**
     * Advances Robolectric's paused main-looper clock by ms, running every posted or delayed task
     * that falls due in that window.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * setup() drives create, start and resume. The wait means the channel load has finished and
     * the list is on screen.
     */
    private fun start(): LiveTVActivity = Robolectric.buildActivity(LiveTVActivity::class.java).setup().get().also { a ->
        TestSupport.waitUntil { names(a.sidePanelList) == all }
    }

    /** The rows on screen, after a layout pass. */
    private fun rows(list: RecyclerView): List<View> {
        // Lets the RecyclerView apply pending adapter changes and lay out first. Without it,
        // childCount can still show the previous list.
        idle(50)
        // Only attached children are read: rows laid out on screen, not every adapter item.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun names(list: RecyclerView) =
        rows(list).map { it.findViewById<TextView>(R.id.itemChannelName).text.toString() }

    private fun text(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Null when there is no player yet or nothing is loaded on it.
     */
    private fun uri() = LiveTVPlayerManager.player?.currentMediaItem?.localConfiguration?.uri?.toString()

    @Test
    fun listPlaysFirstChannelShowsEpgFiltersAndShowsFavorites() {
        // The token is kept for the direct EPG request below.
        val token = TestSupport.signIn("pedro@talratec.tv")
        val a = start()
        // The two leading spaces are part of the exact text the screen shows.
        assertEquals("  3 canales", text(a, R.id.sideChannelCount))
        assertEquals("Noticias", rows(a.sidePanelList)[0].findViewById<TextView>(R.id.itemChannelGenre).text.toString())
        // Launching plays the first channel right away, from its first stream link.
        assertEquals(a.allChannels[0].streamLinks[0].url, uri())
        assertTrue(uri()!!.endsWith("/media/live.m3u8"))

        // Channel c1's EPG read straight from the backend gives the current and next titles the
        // info panel must match.
        val epg = Gson().fromJson(get("/content/iptv/epg/c1", token), EpgResponse::class.java)
        TestSupport.waitUntil { text(a, R.id.infoProgramTitle) == epg.current!!.title }
        assertEquals("Noticias 24", text(a, R.id.infoChannelName))
        assertEquals("AR • Noticias", text(a, R.id.infoChannelCategory))
        // The next-program line joins title and start time with " · ".
        assertEquals("${epg.next!!.title} · ${epg.next!!.startTime}", text(a, R.id.infoNextProgram))

        // Focusing a row plays that channel after the debounce, preferring its b-cdn.net link.
        rows(a.sidePanelList)[1].requestFocus()
        // 500 ms passes the focus debounce, so the channel under focus is now playing.
        idle(500)
        assertEquals("c2", a.currentChannel?.id)
        assertTrue(uri()!!.contains("b-cdn.net"))

        val search = a.findViewById<EditText>(R.id.sideSearch)
        // The filter matches regardless of case: "cine" leaves only "Cine Clásico", and the count
        // drops to 1.
        search.setText("cine")
        assertEquals(listOf("Cine Clásico"), names(a.sidePanelList))
        assertEquals("  1 canales", text(a, R.id.sideChannelCount))
        search.setText("zzz")
        assertEquals(emptyList<String>(), names(a.sidePanelList))
        // A whitespace-only query counts as empty and brings back the full list.
        search.setText("  ")
        assertEquals(all, names(a.sidePanelList))

        a.findViewById<View>(R.id.tabFavorites).performClick()
        // Favorites load asynchronously. For this account only c1 is a favorite, so the count
        // reads "  1 favoritos".
        TestSupport.waitUntil { text(a, R.id.sideChannelCount) == "  1 favoritos" }
        assertEquals(listOf("Noticias 24"), names(a.sidePanelList))
        // Switching back to all channels restores the list without any wait.
        a.findViewById<View>(R.id.tabAll).performClick()
        assertEquals(all, names(a.sidePanelList))
    }

    @Test
    fun clickOpensFullscreenWhereGuideSwitchesAndFavoriteToggles() {
        // The token is used later to read favorites straight from the backend.
        val token = TestSupport.signIn()
        val a = start()
        // Clicking row 1 (c2) starts the fullscreen activity after a delay that the 400 ms idle
        // covers.
        rows(a.sidePanelList)[1].performClick()
        idle(400)
        // nextStartedActivity consumes the intent; it is reused below to build the fullscreen
        // activity.
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(LiveTVFullscreenActivity::class.java.name, intent.component?.className)
        // The expected URL is c2's CDN link, the same link preference that focusing a row showed.
        val url = a.allChannels[1].streamLinks.first { it.url.contains("b-cdn.net") }.url
        assertEquals(url, intent.getStringExtra("url"))
        assertEquals("c2", intent.getStringExtra("channelId"))
        assertEquals(1, intent.getIntExtra("channelIndex", -1))
        // The whole channel list travels as JSON, and order is kept, so guide row 2 is c3.
        val passed: List<Content> = Gson().fromJson(intent.getStringExtra("channelsJson"), object : TypeToken<List<Content>>() {}.type)
        assertEquals(all, passed.map { it.title })

        // Built from the captured intent, the fullscreen activity loads the passed URL onto the
        // shared player.
        val fs = Robolectric.buildActivity(LiveTVFullscreenActivity::class.java, intent).setup().get()
        assertEquals(url, uri())

        // DPAD_DOWN opens the mini guide overlay.
        fs.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        val guide = fs.findViewById<RecyclerView>(R.id.guideChannelList)
        assertEquals(View.VISIBLE, fs.findViewById<View>(R.id.miniGuideOverlay).visibility)
        val guideRows = rows(guide)
        assertEquals(all, guideRows.map { it.findViewById<TextView>(R.id.guideChannelName).text.toString() })
        // A guide click switches playback at once to that channel's first link, without waiting
        // for a debounce.
        guideRows[2].performClick()
        assertEquals(passed[2].streamLinks[0].url, uri())
        // After 1600 ms with no input the overlay has hidden itself.
        idle(1600)
        assertEquals(View.GONE, fs.findViewById<View>(R.id.miniGuideOverlay).visibility)

        // The toggle acts on the channel switched to, adding then removing it on the backend.
        val fav = fs.findViewById<View>(R.id.fsBtnFavorite)
        fav.performClick()
        // Alpha 1 marks a favorite and 0.5 a non-favorite. The button changes only after the
        // backend call returns, hence the waits.
        TestSupport.waitUntil { fav.alpha == 1f }
        // Exactly c3 is stored, not c2: the toggle follows the guide switch, and this account
        // starts with no favorites.
        assertEquals(listOf("c3"), favoriteIds(token))
        fav.performClick()
        TestSupport.waitUntil { fav.alpha == 0.5f }
        assertFalse("c3" in favoriteIds(token))
    }

    @Test
    fun closedFullscreenNoLongerFollowsTheSharedPlayer() {
        TestSupport.signIn()
        val a = start()
        rows(a.sidePanelList)[1].performClick()
        idle(400)
        // The controller is kept so the fullscreen activity can be driven through its whole
        // lifecycle.
        val fs = Robolectric.buildActivity(LiveTVFullscreenActivity::class.java, shadowOf(a).nextStartedActivity).setup()
        val loading = fs.get().findViewById<View>(R.id.fsLoading)
        // Full teardown. From here the destroyed activity should no longer react to the shared
        // player.
        fs.pause().stop().destroy()
        // Reset to GONE by hand. If the destroyed activity still listened, buffering would make it
        // VISIBLE before the listener below reads it.
        loading.visibility = View.GONE
        // Listeners run in the order they were added: this one sees what an earlier one did.
        var seen: Int? = null
        // Added after the fullscreen activity's own listener, so it runs after it on the same
        // event.
        LiveTVPlayerManager.player!!.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) { if (state == Player.STATE_BUFFERING) seen = loading.visibility }
        })
        // Focusing row 2 switches the shared player to c3, which goes through buffering.
        rows(a.sidePanelList)[2].requestFocus()
        idle(500)
        TestSupport.waitUntil { seen != null }
        // Still GONE: the closed fullscreen activity did not touch its loading view.
        assertEquals(View.GONE, seen)
    }
}
