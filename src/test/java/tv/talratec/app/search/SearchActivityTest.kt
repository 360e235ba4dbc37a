/*
 * Robolectric tests of SearchActivity. Each test starts the activity and waits for the results
 * grid to hold 11 items. It then types a query, clears it, or clicks a category or genre chip, and
 * checks the grid titles, the section title, the empty message and the intent that a result click
 * starts. The helpers read the grid by binding every adapter position into a fresh view, not
 * through the laid-out children.
 */
package tv.talratec.app.search

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.talratec.app.R
import tv.talratec.app.TestSupport
import tv.talratec.app.ui.detail.DetailActivity
import tv.talratec.app.ui.search.SearchActivity

@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {

    @Before
    fun setUp() {
        TestSupport.backend()
        TestSupport.signIn()
    }

    /**
     * Waits for 11 items, the same count the no-match test expects after the query is cleared, so
     * every test begins from the grid shown with no query.
     */
    private fun start() = Robolectric.buildActivity(SearchActivity::class.java).setup().get().also { a ->
        TestSupport.waitUntil { count(a) == 11 }
    }

    /**
     * Gives null while the grid has no adapter, so a wait on a number stays false until an adapter
     * is set.
     */
    private fun count(a: SearchActivity) = a.findViewById<RecyclerView>(R.id.resultsGrid).adapter?.itemCount

    /** Binds every item of [list] through its adapter and returns the bound views. */
    private fun items(list: RecyclerView): List<View> {
        // A grid with no adapter, as after a query with no match, yields no views.
        val adapter = list.adapter ?: return emptyList()
        // Creating and binding a holder per position reaches every item, even one that would lie
        // off screen.
        return (0 until adapter.itemCount).map { i ->
            adapter.createViewHolder(list, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView
        }
    }

    private fun titles(a: SearchActivity) =
        items(a.findViewById(R.id.resultsGrid)).map { it.findViewById<TextView>(R.id.searchCardTitle).text.toString() }

    private fun type(a: SearchActivity, text: String) {
        a.findViewById<EditText>(R.id.searchInput).setText(text)
        // Advances the main looper's clock by a second and runs every task that falls due, so work
        // the text change posts with a delay runs before the test goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
    }

    @Test
    fun typedQueryShowsMatchesAndOpensTheDetail() {
        val a = start()
        type(a, "ciudad")
        TestSupport.waitUntil { count(a) == 1 }
        assertEquals(listOf("Ciudad Sin Nombre"), titles(a))
        assertEquals("Resultados: \"ciudad\"", a.findViewById<TextView>(R.id.sectionTitle).text.toString())

        items(a.findViewById(R.id.resultsGrid))[0].performClick()
        // Takes the next recorded intent off the shadow's queue, here the one the click on the
        // first result started.
        val next = shadowOf(a).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, next.component?.className)
        assertEquals("s1", next.getStringExtra("content_id"))
    }

    @Test
    fun noMatchShowsTheEmptyMessageAndClearingBrowsesAgain() {
        val a = start()
        val empty = a.findViewById<TextView>(R.id.emptyText)
        type(a, "zqxw")
        TestSupport.waitUntil { empty.visibility == View.VISIBLE }
        assertEquals("No se encontraron resultados", empty.text.toString())
        assertEquals(null, a.findViewById<RecyclerView>(R.id.resultsGrid).adapter)

        type(a, "")
        TestSupport.waitUntil { count(a) == 11 }
        assertEquals(View.GONE, empty.visibility)
    }

    @Test
    fun categoryAndGenreFilterTheGrid() {
        val a = start()
        // The chip views are bound once, before any click. associateBy keeps the last view for a
        // repeated label, and getValue throws if a label is missing.
        val chips = items(a.findViewById(R.id.categoryList)).associateBy { (it as TextView).text.toString() }

        chips.getValue("Series").performClick()
        TestSupport.waitUntil { count(a) == 3 }
        // Compared as a set, because the order of the three titles is not asserted.
        assertEquals(setOf("Ciudad Sin Nombre", "Órbita Cero", "Las Burbujas Cantoras"), titles(a).toSet())
        assertEquals("Series", a.findViewById<TextView>(R.id.sectionTitle).text.toString())

        // A genre chip drops the category filter.
        chips.getValue("Terror").performClick()
        TestSupport.waitUntil { count(a) == 1 }
        assertEquals(listOf("La Casa del Eco"), titles(a))
    }
}
