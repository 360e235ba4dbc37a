/*
 * Robolectric tests for the account profile screen and its settings button. setUp signs in and
 * keeps a bearer header, which the first test uses to seed watched items, My List and a review
 * through the API before the screen opens. The checks cover the header text, the three stat
 * counters, which sections are shown and each list adapter's item count, all read after the
 * reviews section appears.
 */
package tv.talratec.app.profile

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.talratec.app.R
import tv.talratec.app.TestSupport
import tv.talratec.app.api.RetrofitClient
import tv.talratec.app.ui.profile.ProfileActivity
import tv.talratec.app.ui.settings.SettingsActivity

@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest {

    /**
     * Full Authorization header value for seeding through RetrofitClient.
     */
    private lateinit var bearer: String

    @Before
    fun setUp() {
        TestSupport.backend()
        bearer = "Bearer " + TestSupport.signIn()
    }

    private fun start() = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
    private fun text(a: ProfileActivity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun shown(a: ProfileActivity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
    private fun count(a: ProfileActivity, id: Int) = a.findViewById<RecyclerView>(id).adapter?.itemCount

    @Test
    fun showsTheAccountCountsAndRows() {
        // Seeding runs before the activity starts, so its first load already sees the data: two
        // watched items, one list entry and one review.
        runBlocking {
            RetrofitClient.api.markWatched(bearer, "m4")
            RetrofitClient.api.markWatched(bearer, "s1")
            RetrofitClient.api.addToMyList(bearer, mapOf("contentId" to "m1"))
            RetrofitClient.api.submitReview(bearer, "m2", mapOf("rating" to 4, "text" to "Da miedo"))
        }
        val a = start()
        // The reviews section turns visible only once the loaded data includes a review.
        TestSupport.waitUntil { shown(a, R.id.myReviewsSection) }
        assertEquals("Ana Torres", text(a, R.id.profileName))
        assertEquals("ana@talratec.tv", text(a, R.id.profileEmail))
        assertEquals("⭐ FREE", text(a, R.id.profilePlan))
        // Counters in order watched, my list, reviews: 2, 1 and 1 from the seeds.
        assertEquals(listOf("2", "1", "1"), listOf(R.id.statWatched, R.id.statMyList, R.id.statReviews).map { text(a, it) })
        assertEquals(listOf(true, true), listOf(R.id.watchedSection, R.id.myListSection).map { shown(a, it) })
        // Each adapter holds as many items as its counter; a list with no adapter gives null.
        assertEquals(listOf(2, 1, 1), listOf(R.id.watchedList, R.id.myListRecycler, R.id.myReviewsList).map { count(a, it) })
    }

    @Test
    fun settingsButtonOpensSettings() {
        val a = start()
        // The settings icon opens SettingsActivity directly.
        a.findViewById<ImageView>(R.id.btnSettings).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }
}
