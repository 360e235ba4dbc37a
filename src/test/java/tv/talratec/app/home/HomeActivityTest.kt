/*
 * Drives HomeActivity under Robolectric on a 1280x720 screen against the reset backend stub. The
 * rows sit in one vertical RecyclerView whose items each hold a title and a horizontal card list.
 * The helpers scroll a row or card into place and wait for its holder, because positions that are
 * not laid out have none. Menu tabs replace the rows adapter, so tab waits for a different adapter
 * instance. setUp marks the home tour done, so only the tour test meets the overlay.
 */
package tv.talratec.app.home

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import tv.talratec.app.R
import tv.talratec.app.TestSupport
import tv.talratec.app.api.RetrofitClient
import tv.talratec.app.models.LoginRequest
import tv.talratec.app.ui.detail.DetailActivity
import tv.talratec.app.ui.home.HomeActivity
import tv.talratec.app.ui.home.TourOverlayView
import tv.talratec.app.ui.livetv.LiveTVActivity
import tv.talratec.app.ui.login.LoginActivity
import tv.talratec.app.ui.login.TrialExpiredActivity
import tv.talratec.app.ui.profile.ProfileActivity
import tv.talratec.app.ui.search.SearchActivity
import tv.talratec.app.utils.SessionManager

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class HomeActivityTest {

    private val app: Context get() = RuntimeEnvironment.getApplication()
    private val tourPrefs get() = app.getSharedPreferences("talratec_tour", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        TestSupport.backend()
        // Without this flag the first-run overlay would be added on top of the rows;
        // tourShowsOnceOnTheFirstRun clears it again.
        tourPrefs.edit().putBoolean("home_tour_done", true).commit()
    }

    /**
     * Returns only once the rows adapter has at least one item; a null adapter counts as zero.
     */
    private fun start(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        .also { home -> TestSupport.waitUntil { rowsOf(home).adapter?.itemCount ?: 0 > 0 } }

    private fun rowsOf(home: HomeActivity) = home.findViewById<RecyclerView>(R.id.rowsContainer)

    /** Lays out row [i] and gives its title and its cards list. */
    private fun row(home: HomeActivity, i: Int): Pair<String, RecyclerView> {
        val rv = rowsOf(home)
        // Only laid-out positions have a view holder, so the row is scrolled to before the wait.
        rv.scrollToPosition(i)
        TestSupport.waitUntil { rv.findViewHolderForAdapterPosition(i) != null }
        val v = rv.findViewHolderForAdapterPosition(i)!!.itemView
        return v.findViewById<TextView>(R.id.rowTitle).text.toString() to v.findViewById(R.id.rowRecyclerView)
    }

    /**
     * Visits every row in turn, so reading the titles scrolls the list to its end.
     */
    private fun titles(home: HomeActivity) = (0 until rowsOf(home).adapter!!.itemCount).map { row(home, it).first }

    /**
     * Uses the first row with that title, so repeated titles such as the second Comedia are
     * reached only by index. A missing title gives -1, and the wait then fails on timeout.
     */
    private fun row(home: HomeActivity, title: String) =
        titles(home).indexOf(title).let { row(home, it).second }

    private fun card(cards: RecyclerView, i: Int) = cards.run {
        scrollToPosition(i)
        TestSupport.waitUntil { findViewHolderForAdapterPosition(i) != null }
        findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** Clicks a menu entry and waits for the rows it loads. */
    private fun tab(home: HomeActivity, id: Int): List<String> {
        val before = rowsOf(home).adapter
        home.findViewById<android.view.View>(id).performClick()
        // Compares adapters by identity, so the wait ends only once the click has installed a new
        // adapter.
        TestSupport.waitUntil { rowsOf(home).adapter !== before }
        return titles(home)
    }

    @Test
    fun inicioShowsBackendRows_focusFillsHero_continueWatchingOpensDetailAtResume() {
        TestSupport.signIn()
        val home = start()
        assertEquals(listOf("Continuar Viendo", "Nuevos Episodios", "Películas", "Series", "Anime", "Para los Pequeños",
            "Comedia", "Drama", "Terror", "Comedia", "Drama", "Ciencia Ficción"), titles(home))

        val terror = row(home, "Terror")
        // Focusing the first Terror card fills the hero title and description from that card.
        card(terror, 0).requestFocus()
        assertEquals("La Casa del Eco", home.findViewById<TextView>(R.id.heroTitle).text.toString())
        assertTrue(home.findViewById<TextView>(R.id.heroDesc).text.isNotEmpty())
        // Focus moving on to the next row gives this row's title its plain look back
        val terrorTitle = (terror.parent as View).findViewById<TextView>(R.id.rowTitle)
        assertEquals(0xFF1CE783.toInt(), terrorTitle.currentTextColor)
        // Terror is row 8, so row 9 is the second Comedia, reached by index because the title
        // lookup would return row 6.
        card(row(home, 9).second, 0).requestFocus()
        assertEquals("Terror" to 0xFFCCCCCC.toInt(), terrorTitle.text.toString() to terrorTitle.currentTextColor)

        // The continue-watching card passes its saved position on to DetailActivity: s1 at 610 s,
        // season 1, episode 2.
        card(row(home, "Continuar Viendo"), 0).performClick()
        val detail = shadowOf(home).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, detail.component!!.className)
        assertEquals("s1", detail.getStringExtra("content_id"))
        assertEquals("Ciudad Sin Nombre", detail.getStringExtra("content_title"))
        assertEquals(610.0, detail.getDoubleExtra("resume_sec", 0.0), 0.001)
        assertEquals(1, detail.getIntExtra("cw_season_num", 0))
        assertEquals(2, detail.getIntExtra("cw_episode_num", 0))
    }

    @Test
    fun heroBackdropIsLetGoWhenHomeCloses() {
        TestSupport.signIn()
        val c = Robolectric.buildActivity(HomeActivity::class.java).setup()
        TestSupport.waitUntil { c.get().heroBackdrop.drawable != null }
        // The controller runs pause, stop and destroy in lifecycle order; after destroy the hero
        // ImageView must hold no drawable.
        c.pause().stop().destroy()
        assertNull(c.get().heroBackdrop.drawable)
    }

    @Test
    fun recycledCardsPointLeftToTheSidebarOnlyAtTheRowStart() {
        val token = TestSupport.signIn()
        // Progress on s2 gives Continuar Viendo a second card, so both checked rows have positions
        // 0 and 1.
        runBlocking { RetrofitClient.api.saveProgress("Bearer $token", mapOf("content_id" to "s2", "current_sec" to 700,
            "duration_sec" to 2400, "season_num" to 1, "episode_num" to 2)) }
        val home = start()
        for (title in listOf("Continuar Viendo", "Nuevos Episodios")) {
            val cards = row(home, title)
            @Suppress("UNCHECKED_CAST") val adapter = cards.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
            // One holder is bound to position 0 and then rebound to 1. Its left focus must first
            // point at the Inicio menu entry and then go back to NO_ID, so a recycled card does
            // not keep the row-start link.
            val holder = adapter.createViewHolder(cards, 0)
            adapter.bindViewHolder(holder, 0)
            assertEquals(R.id.navInicio, holder.itemView.nextFocusLeftId)
            adapter.bindViewHolder(holder, 1)
            assertEquals(title, View.NO_ID, holder.itemView.nextFocusLeftId)
        }
    }

    @Test
    fun eachTabNetworkAndMiListaLoadTheirRows() {
        val token = TestSupport.signIn()
        // m3 is added to the list beforehand, so Mi Lista shows one row with one card.
        runBlocking { RetrofitClient.api.addToMyList("Bearer $token", mapOf("contentId" to "m3")) }
        val home = start()
        assertEquals(listOf("Últimas Películas", "Todas las Películas", "Acción"), tab(home, R.id.navMovies))
        assertEquals(listOf("Últimos Episodios", "Todas las Series", "Drama", "Comedia", "Crimen", "Ciencia Ficción"),
            tab(home, R.id.navSeries))
        // The latest-episodes row is built of episode cards
        assertNotNull(card(row(home, 0).second, 0).findViewById(R.id.epLabel))
        assertEquals(listOf("Últimos Episodios", "Todo el Anime", "Acción", "Aventura", "Comedia", "Fantasía", "Drama"),
            tab(home, R.id.navAnime))
        assertEquals(listOf("Para los Pequeños", "Animación", "Aventura", "Familia", "Comedia", "Fantasía"),
            tab(home, R.id.navKids))
        assertEquals(listOf("Mi Lista"), tab(home, R.id.navMyList))
        assertEquals(1, row(home, 0).second.adapter!!.itemCount)

        val networks = home.findViewById<RecyclerView>(R.id.navNetworksList)
        TestSupport.waitUntil { networks.findViewHolderForAdapterPosition(0) != null }
        val before = rowsOf(home).adapter
        // Clicking the first network swaps in a single row of that network's three titles.
        networks.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        TestSupport.waitUntil { rowsOf(home).adapter !== before }
        assertEquals(listOf("Nébula"), titles(home))
        assertEquals(3, row(home, 0).second.adapter!!.itemCount)
    }

    @Test
    fun browseMoreShowsTheCategoryGrid() {
        TestSupport.signIn()
        val home = start()
        tab(home, R.id.navMovies)
        val cards = row(home, "Todas las Películas")
        // The last card of the row opens the category grid, which holds every other card of the
        // row, hence itemCount - 1 items.
        card(cards, cards.adapter!!.itemCount - 1).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Todas las Películas", dialog.findViewById<TextView>(R.id.catalogTitle).text.toString())
        val grid = dialog.findViewById<RecyclerView>(R.id.catalogGrid)
        TestSupport.waitUntil { grid.findViewHolderForAdapterPosition(0) != null }
        assertEquals(cards.adapter!!.itemCount - 1, grid.adapter!!.itemCount)
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(DetailActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun menuEntriesOpenTheirScreens_logoutEndsTheSession() {
        TestSupport.signIn()
        val home = start()
        // Each menu click is checked against the next started activity. Logout comes last because
        // it also clears the session and finishes Home, which is checked after the loop.
        for ((id, screen) in listOf(R.id.navSearch to SearchActivity::class.java, R.id.navTabLive to LiveTVActivity::class.java,
                R.id.navAvatar to ProfileActivity::class.java, R.id.navLogout to LoginActivity::class.java)) {
            home.findViewById<android.view.View>(id).performClick()
            assertEquals(screen.name, shadowOf(home).nextStartedActivity.component!!.className)
        }
        assertFalse(SessionManager(app).isLoggedIn())
        assertTrue(home.isFinishing)
    }

    @Test
    fun expiredTrialLeavesHomeForThePlans() {
        // The stub refuses an expired account a TV login; a phone login still yields its token
        val body = runBlocking { RetrofitClient.api.login(LoginRequest("vencido@talratec.tv", "talratec1", platform = "android-phone")) }.body()!!
        // Only the token is stored, with no user. Home still has to find the expired trial, start
        // TrialExpiredActivity and finish.
        SessionManager(app).saveToken(body.token)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        TestSupport.waitUntil { home.isFinishing }
        assertEquals(TrialExpiredActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun tourShowsOnceOnTheFirstRun() {
        // Clearing the tour preferences makes this start count as a first run.
        tourPrefs.edit().clear().commit()
        TestSupport.signIn()
        fun tour(c: ActivityController<HomeActivity>): TourOverlayView? {
            // Advances the looper clock by two seconds so a delayed overlay has been added; only
            // direct children of the content view are searched.
            ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
            val root = c.get().findViewById<ViewGroup>(android.R.id.content)
            return (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<TourOverlayView>().firstOrNull()
        }
        val first = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val overlay = tour(first)!!
        // Five OK clicks take the tour to its end, which removes the overlay and stores
        // home_tour_done, so a second Home shows none.
        repeat(5) { overlay.findViewById<TextView>(R.id.tourOk).performClick() }
        assertEquals(null, overlay.parent)
        assertTrue(tourPrefs.getBoolean("home_tour_done", false))
        assertEquals(null, tour(Robolectric.buildActivity(HomeActivity::class.java).setup()))
    }
}
