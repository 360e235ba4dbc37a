/*
 * A screen that fills a six-column grid with content, either browsed by an optional category or
 * genre filter or found by a text query, and opens a detail screen when a card is tapped. The
 * category list stores its choice and reruns a load. The text box schedules a delayed search or
 * falls back to browsing. Both loaders share loadJob, the spinner, the empty message and the grid
 * adapter. Each new load cancels the previous one, so only the latest request can change the grid.
 * Views must be bound in onCreate before any load starts, because all of them are lateinit.
 */
package tv.talratec.app.ui.search

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import tv.talratec.app.R
import tv.talratec.app.api.RetrofitClient
import tv.talratec.app.models.Content
import tv.talratec.app.ui.detail.DetailActivity
import tv.talratec.app.utils.SessionManager

class SearchActivity : AppCompatActivity() {

    private lateinit var session: SessionManager
    private lateinit var searchInput: EditText
    private lateinit var resultsGrid: RecyclerView
    private lateinit var categoryList: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyText: TextView
    private lateinit var sectionTitle: TextView

    /**
     * Bound to the main looper, so the delayed search runs doSearch on the UI thread where it can
     * touch views.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the pending delayed search so the next text change can remove it before it fires.
     */
    private var searchRunnable: Runnable? = null
    private var selectedCategory: String? = null
    private var selectedGenre: String? = null
    /**
     * A single slot shared by browseByFilter and doSearch, so starting either one cancels
     * whichever request is still running.
     */
    private var loadJob: Job? = null

    /**
     * In the list built below, each item sets at most one of category or genre, and label is only
     * shown as the section title.
     */
    data class CategoryItem(val label: String, val category: String?, val genre: String?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        session = SessionManager(this)
        searchInput = findViewById(R.id.searchInput)
        resultsGrid = findViewById(R.id.resultsGrid)
        progressBar = findViewById(R.id.progressBar)
        emptyText = findViewById(R.id.emptyText)
        sectionTitle = findViewById(R.id.sectionTitle)
        categoryList = findViewById(R.id.categoryList)

        resultsGrid.layoutManager = GridLayoutManager(this, 6)
        categoryList.layoutManager = LinearLayoutManager(this)

        // Categories
        val categories = listOf(
            CategoryItem("Todos", null, null),
            CategoryItem("Peliculas", "movies", null),
            CategoryItem("Series", "series", null),
            CategoryItem("Anime", "anime", null),
            CategoryItem("Accion", null, "Accion"),
            CategoryItem("Comedia", null, "Comedia"),
            CategoryItem("Terror", null, "Terror"),
            CategoryItem("Drama", null, "Drama"),
            CategoryItem("Aventura", null, "Aventura"),
            CategoryItem("Romance", null, "Romance"),
            CategoryItem("Misterio", null, "Misterio"),
            CategoryItem("Ciencia Ficcion", null, "Ciencia ficcion"),
            CategoryItem("Familia", null, "Familia"),
            CategoryItem("Fantasia", null, "Fantasia"),
            CategoryItem("Crimen", null, "Crimen"),
            CategoryItem("Clasicos", null, "Clasicos")
        )

        /**
         * A query of 2 or more characters reruns the search, otherwise the grid is browsed with
         * the new filter. The typing threshold is 3, so with "ab" typed nothing runs by itself,
         * but a category tap then searches "ab". doSearch also replaces the section title just set
         * here.
         */
        categoryList.adapter = CategoryAdapter(categories) { item ->
            selectedCategory = item.category
            selectedGenre = item.genre
            sectionTitle.text = item.label
            val query = searchInput.text.toString().trim()
            if (query.length >= 2) {
                doSearch(query)
            } else {
                browseByFilter()
            }
        }

        // Search with debounce
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Removing the pending search means only the last edit in a 900 ms window fires.
                // For example, "mat" followed by "matr" 300 ms later drops the "mat" search and
                // runs "matr" 900 ms after that keystroke.
                searchRunnable?.let { handler.removeCallbacks(it) }
                val q = s.toString().trim()
                if (q.length >= 3) {
                    searchRunnable = Runnable { doSearch(q) }
                    handler.postDelayed(searchRunnable!!, 900)
                } else if (q.isEmpty()) {
                    browseByFilter()
                }
            }
        })

        /**
         * Starts with both filters null, so the first load is unfiltered.
         */
        searchInput.requestFocus()
        // Load default content
        browseByFilter()
    }

    private fun browseByFilter() {
        progressBar.visibility = View.VISIBLE
        emptyText.visibility = View.GONE
        loadJob?.cancel()
        loadJob = lifecycleScope.launch {
            try {
                // Sends the current category and genre, either of which may be null, and asks for
                // up to 300 items.
                val resp = RetrofitClient.api.getContent(session.getBearerToken(), selectedCategory, selectedGenre, limit = 300)
                progressBar.visibility = View.GONE
                if (resp.isSuccessful && resp.body()?.isNotEmpty() == true) {
                    emptyText.visibility = View.GONE
                    // Filter out live channels
                    val filtered = resp.body()!!.filter { it.category != "live" }
                    resultsGrid.adapter = SearchCardAdapter(filtered) { openDetail(it) }
                } else {
                    emptyText.text = "No hay contenido"
                    emptyText.visibility = View.VISIBLE
                    resultsGrid.adapter = null
                }
            } catch (e: Exception) {
                Log.e("SEARCH", "Error: ${e.message}")
                // A request cancelled by a newer one leaves the spinner to the newer one
                if (isActive) progressBar.visibility = View.GONE
            }
        }
    }

    private fun doSearch(query: String) {
        progressBar.visibility = View.VISIBLE
        emptyText.visibility = View.GONE
        sectionTitle.text = "Resultados: \"$query\""
        // Each call cancels the earlier request, so a late reply cannot overwrite newer results.
        loadJob?.cancel()
        loadJob = lifecycleScope.launch {
            try {
                // Only the token and query are sent, so the selected category and genre have no
                // effect on search results.
                val resp = RetrofitClient.api.search(session.getBearerToken(), query)
                progressBar.visibility = View.GONE
                if (resp.isSuccessful && resp.body()?.isNotEmpty() == true) {
                    emptyText.visibility = View.GONE
                    resultsGrid.adapter = SearchCardAdapter(resp.body()!!) { openDetail(it) }
                } else {
                    emptyText.text = "No se encontraron resultados"
                    emptyText.visibility = View.VISIBLE
                    resultsGrid.adapter = null
                }
            } catch (e: Exception) {
                Log.e("SEARCH", "Error: ${e.message}")
                // A request cancelled by a newer one leaves the spinner to the newer one
                if (isActive) progressBar.visibility = View.GONE
            }
        }
    }

    /**
     * Null skip-intro times are sent as -1 and a null year as 0, so those extras are always
     * present as plain ints. The other fields are passed as they are.
     */
    private fun openDetail(content: Content) {
        val intent = Intent(this, DetailActivity::class.java)
        intent.putExtra("content_id", content.id)
        intent.putExtra("content_title", content.title)
        intent.putExtra("skip_intro_start", content.skipIntroStart ?: -1)
        intent.putExtra("skip_intro_end", content.skipIntroEnd ?: -1)
        intent.putExtra("content_poster", content.poster)
        intent.putExtra("content_backdrop", content.backdrop)
        intent.putExtra("content_description", content.description)
        intent.putExtra("content_genre", content.genre)
        intent.putExtra("content_year", content.year ?: 0)
        intent.putExtra("content_category", content.category)
        startActivity(intent)
    }
}
