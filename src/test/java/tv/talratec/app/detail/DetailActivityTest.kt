/*
 * Drives DetailActivity under Robolectric against a backend stub that is reset before each test,
 * checking both what the screen shows and what it changes on the server. Each test signs in, then
 * opens the activity with an intent that carries the content id, title, category and an optional
 * resume position. It then idles the main looper until backend-filled views appear. It acts
 * through clicks and checks three things: the views, the next started activity, and server state
 * read back through the same ApiService. bearer is set by open or by an explicit signIn, so API
 * checks must come after one of them.
 */
package tv.talratec.app.detail

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tv.talratec.app.R
import tv.talratec.app.TestSupport
import tv.talratec.app.api.RetrofitClient
import tv.talratec.app.ui.detail.DetailActivity
import tv.talratec.app.ui.home.TourOverlayView
import tv.talratec.app.ui.player.PlayerActivity
import tv.talratec.stub.BackendStub
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DetailActivityTest {

    /**
     * Holds the token of the latest sign-in; each open signs in again and replaces it.
     */
    private lateinit var bearer: String
    private val api get() = RetrofitClient.api

    /**
     * Starts the stub if needed and resets it, so every test begins from the same seed data.
     */
    @Before fun setUp() { TestSupport.backend() }

    /**
     * resume_sec is put only when given, so without it the activity gets no such extra. setup()
     * runs create, start, resume and makes the activity visible.
     */
    private fun open(id: String, category: String, email: String = "ana@talratec.tv", resume: Double? = null): DetailActivity {
        bearer = "Bearer " + TestSupport.signIn(email)
        val intent = Intent(RuntimeEnvironment.getApplication(), DetailActivity::class.java)
            .putExtra("content_id", id).putExtra("content_title", "T-$id").putExtra("content_category", category)
        resume?.let { intent.putExtra("resume_sec", it) }
        return Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()
    }

    private fun <T : View> DetailActivity.v(id: Int): T = findViewById(id)
    /**
     * Reads a button container's second child as its label; the my-list, watched and play
     * containers checked here keep their text at index 1.
     */
    private fun label(c: View) = ((c as ViewGroup).getChildAt(1) as TextView).text.toString()
    /**
     * RecyclerView binds holders only after layout on the looper, so the click waits until
     * position pos has a holder.
     */
    private fun RecyclerView.clickItem(pos: Int) {
        TestSupport.waitUntil { findViewHolderForAdapterPosition(pos) != null }
        findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
    }
    /**
     * Collects this view and each descendant that is an instance of c, parent before children in
     * depth-first order, so first() gives the top-most match.
     */
    private fun <T : View> View.all(c: Class<T>): List<T> = listOfNotNull(c.takeIf { it.isInstance(this) }?.cast(this)) +
        if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all(c) } else emptyList()
    private inline fun <reified T : View> View.all(): List<T> = all(T::class.java)
    /**
     * Decor view of the most recently shown dialog; the call throws if no dialog has been shown.
     */
    private fun dialogViews(): View = ShadowDialog.getLatestDialog().window!!.decorView
    /** Lets replies that have no visible sign of their own come in. */
    private fun settle() = repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }

    @Test fun seriesShowsBackendInfoSeasonsEpisodesCastAndActorFilmography() {
        // Series s1 is opened without resume_sec, so the remove-from-continue-watching button
        // stays GONE while classification, score and language badges come from the backend.
        val a = open("s1", "series")
        TestSupport.waitUntil { a.v<View>(R.id.episodesSection).visibility == View.VISIBLE }
        assertEquals("+16", a.v<TextView>(R.id.detailClassification).text.toString())
        assertEquals("8.2", a.v<TextView>(R.id.detailTmdbScore).text.toString())
        // The badges row is found by its tag in the classification's parent, and its TextViews are
        // read in layout order.
        val badges = (a.v<View>(R.id.detailClassification).parent as View).findViewWithTag<ViewGroup>("lang_badges")
        assertEquals(listOf("Latino", "Inglés", "SUB"), badges.all<TextView>().map { it.text.toString() })
        assertEquals(View.GONE, a.v<View>(R.id.btnRemoveCWContainer).visibility)

        val tabs = a.v<LinearLayout>(R.id.seasonTabsContainer)
        assertEquals(listOf("Temporada 1", "Temporada 2"), (0..1).map { (tabs.getChildAt(it) as TextView).text.toString() })
        val episodes = a.v<RecyclerView>(R.id.episodesList)
        assertEquals(3, episodes.adapter!!.itemCount)
        // Tapping the second season tab rebinds the episode list; the first label changing to
        // season 2's E1 shows the new season has loaded.
        tabs.getChildAt(1).performClick()
        TestSupport.waitUntil {
            episodes.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.epLabel)?.text == "E1 · Regreso"
        }

        TestSupport.waitUntil { a.v<View>(R.id.castSection).visibility == View.VISIBLE }
        // Clicking the first cast member opens a dialog naming the character, and the actor's
        // filmography list fills in later with two titles.
        a.v<RecyclerView>(R.id.castList).clickItem(0)
        assertTrue(dialogViews().all<TextView>().any { it.text == "Inspectora Ruiz" })
        TestSupport.waitUntil { dialogViews().all<RecyclerView>().firstOrNull()?.adapter?.itemCount == 2 }
        // Picking a filmography title starts another DetailActivity and closes the dialog; the set
        // accepts either of the two titles in first place.
        dialogViews().all<RecyclerView>().first().clickItem(0)
        val next = shadowOf(a).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, next.component!!.className)
        assertTrue(next.getStringExtra("content_id") in setOf("m1", "s1"))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test fun myListAndWatchedStartFromBackendAndToggleIt() {
        // Pedro's account starts with m4 marked watched and not in his list, so both labels
        // reflect server state before any click.
        val a = open("m4", "movies", email = "pedro@talratec.tv")
        val myList = a.v<View>(R.id.btnMyListContainer)
        val watched = a.v<View>(R.id.btnWatchedContainer)
        TestSupport.waitUntil { label(watched) == "Vista ✓" }
        assertEquals("Mi Lista", label(myList))
        // Both helpers query the server on each call, so they check what each click stored, not
        // what the label shows.
        fun inList() = runBlocking { api.getMyList(bearer) }.body()!!.any { it.id == "m4" }
        fun seen() = runBlocking { api.checkWatched(bearer, "m4") }.body()!!["watched"] == true

        myList.performClick()
        TestSupport.waitUntil { label(myList) == "En Mi Lista" }
        assertTrue(inList())
        myList.performClick()
        TestSupport.waitUntil { label(myList) == "Mi Lista" }
        assertFalse(inList())

        watched.performClick()
        TestSupport.waitUntil { label(watched) == "Vista" }
        assertFalse(seen())
        watched.performClick()
        TestSupport.waitUntil { label(watched) == "Vista ✓" }
        assertTrue(seen())
    }

    @Test fun reviewNeedsRatingThenIsPostedAndListed() {
        val a = open("m2", "movies")
        settle()
        // m2 has no reviews yet, so the reviews section starts hidden.
        assertEquals(View.GONE, a.v<View>(R.id.reviewsSection).visibility)
        a.v<View>(R.id.btnRateReview).performClick()
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        val submit = dialog.window!!.decorView.all<Button>().first { it.text == "Publicar reseña" }
        // Submitting without stars only shows a toast; the dialog stays open and nothing is
        // posted.
        submit.performClick()
        assertEquals("Selecciona una puntuación", ShadowToast.getTextOfLatestToast())
        settle()
        assertTrue(dialog.isShowing)
        assertTrue(runBlocking { api.getReviews(bearer, "m2") }.body()!!.isEmpty())

        // Index 3 among the empty stars is the fourth one, giving a rating of 4.0, which is later
        // shown as "★★★★☆".
        dialog.window!!.decorView.all<TextView>().filter { it.text == "☆" }[3].performClick()
        dialog.window!!.decorView.all<EditText>().first().setText("Muy buena")
        submit.performClick()
        // A successful post closes the dialog and shows the reviews section, with the review
        // listed under the signed-in user's name.
        TestSupport.waitUntil { a.v<View>(R.id.reviewsSection).visibility == View.VISIBLE }
        assertFalse(dialog.isShowing)
        val posted = runBlocking { api.getReviews(bearer, "m2") }.body()!!.single()
        assertEquals("Muy buena" to 4.0, posted.text to posted.rating)
        val item = a.v<RecyclerView>(R.id.reviewsList).let { rv ->
            TestSupport.waitUntil { rv.findViewHolderForAdapterPosition(0) != null }
            rv.findViewHolderForAdapterPosition(0)!!.itemView
        }
        assertEquals(listOf("Ana Torres", "★★★★☆", "Muy buena"),
            listOf(R.id.reviewUsername, R.id.reviewStars, R.id.reviewText).map { item.findViewById<TextView>(it).text.toString() })
    }

    @Test fun savedProgressResumesAndPlayOrEpisodeOpensPlayer() {
        bearer = "Bearer " + TestSupport.signIn()
        // Progress for s2 is stored before opening: 700 of 2400 s on season 1, episode 2. The play
        // button must therefore offer "Reanudar T1E2".
        runBlocking {
            api.saveProgress(bearer, mapOf("content_id" to "s2", "current_sec" to 700, "duration_sec" to 2400,
                "season_num" to 1, "episode_num" to 2))
        }
        val a = open("s2", "series")
        TestSupport.waitUntil { a.v<View>(R.id.episodesSection).visibility == View.VISIBLE && label(a.v(R.id.btnPlayContainer)) == "Reanudar T1E2" }
        settle()
        // Season 1's episode list from the API; index 1 is E2, the resumed episode.
        val t1 = runBlocking { api.getContentById(bearer, "s2") }.body()!!.seasons.first().episodes
        // A free user gets each episode's free link, never the b-cdn one.
        fun freeUrl(i: Int) = t1[i].streamLinks.first { it.type == "free" }.url
        a.v<View>(R.id.btnPlayContainer).performClick()
        // Resuming passes season and episode numbers, the episode title, the resume second as a
        // Long, and the free stream URL.
        val play = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        assertEquals(listOf(1, 2), listOf(play.getIntExtra("season_number", 0), play.getIntExtra("episode_number", 0)))
        assertEquals("Sin gravedad", play.getStringExtra("episode_title"))
        assertEquals(700L, play.getLongExtra("resume_sec", 0))
        assertEquals(freeUrl(1), play.getStringExtra("direct_url"))

        // Playing E1 from the list sends its own free URL plus a queue of what follows; here the
        // queue holds one entry, E2.
        a.v<RecyclerView>(R.id.episodesList).clickItem(0)
        val ep = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, ep.component!!.className)
        assertEquals("Despegue", ep.getStringExtra("episode_title"))
        assertEquals(freeUrl(0), ep.getStringExtra("direct_url"))
        val queue = JSONArray(ep.getStringExtra("episode_queue"))
        assertEquals(1, queue.length())
        assertEquals("Sin gravedad", queue.getJSONObject(0).getString("title"))
    }

    @Test fun withoutProgressPlayStartsTheFirstEpisodeEvenWhenTheTitleComesLast() {
        // Delaying the s2 content reply by 500 ms makes the title data arrive after the other
        // replies; with no saved progress, Play must still choose S1E1.
        BackendStub.delay("content/s2", 500)
        val a = open("s2", "series")
        TestSupport.waitUntil { a.v<View>(R.id.episodesSection).visibility == View.VISIBLE }
        settle()
        val first = runBlocking { api.getContentById(bearer, "s2") }.body()!!.seasons.first().episodes.first()
        a.v<View>(R.id.btnPlayContainer).performClick()
        val play = shadowOf(a).nextStartedActivity
        assertEquals(listOf(1, 1), listOf(play.getIntExtra("season_number", 0), play.getIntExtra("episode_number", 0)))
        assertEquals(first.title, play.getStringExtra("episode_title"))
        assertEquals(first.streamLinks.first { it.type == "free" }.url, play.getStringExtra("direct_url"))
    }

    @Test fun removeFromContinueWatchingClearsSavedProgress() {
        // A resume position of 610 s makes the remove button visible at once. Clicking it hides
        // the button, shows a toast and sets s1's stored current_sec to zero.
        val a = open("s1", "series", resume = 610.0)
        val remove = a.v<View>(R.id.btnRemoveCWContainer)
        assertEquals(View.VISIBLE, remove.visibility)
        remove.performClick()
        TestSupport.waitUntil { remove.visibility == View.GONE }
        assertEquals("Eliminado de Continuar Viendo", ShadowToast.getTextOfLatestToast())
        assertEquals(0.0, runBlocking { api.getContentProgress(bearer, "s1") }.body()!!["current_sec"])
    }

    @Test fun firstRunTourShowsOnceAndBackEndsIt() {
        fun tourOf(a: DetailActivity): TourOverlayView? {
            // Advances the main looper clock by 1.6 s so that a tour scheduled after a delay has
            // been added before the content view is searched.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
            return a.findViewById<ViewGroup>(android.R.id.content).all<TourOverlayView>().firstOrNull()
        }
        val tour = tourOf(open("m1", "movies"))!!
        // Back removes the overlay and stores detail_tour_done in the talratec_tour preferences,
        // so opening the screen again shows no tour.
        tour.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertNull(tour.parent)
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("talratec_tour", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("detail_tour_done", false))
        assertNull(tourOf(open("m1", "movies")))
    }
}
