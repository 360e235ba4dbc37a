/*
 * Runs the home screen. onCreate finds the views, wires the side menu, loads the network list,
 * checks TV access and clicks Inicio so the first tab loads at once. Every tab and network loader
 * goes through loadRows, which keeps one loadJob: it cancels the previous load, collects rows into
 * a fresh list, then swaps in a new HomeRowsAdapter and shows the first card of the first row in
 * the hero. The helpers at the bottom turn one API call each into a ContentRow or null, and the
 * genre row functions in this package call fetchGenre.
 */
package tv.talratec.app.ui.home

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response
import tv.talratec.app.R
import tv.talratec.app.api.RetrofitClient
import tv.talratec.app.models.Content
import tv.talratec.app.ui.detail.DetailActivity
import tv.talratec.app.ui.livetv.LiveTVActivity
import tv.talratec.app.ui.login.LoginActivity
import tv.talratec.app.ui.login.TrialExpiredActivity
import tv.talratec.app.ui.profile.ProfileActivity
import tv.talratec.app.ui.search.SearchActivity
import tv.talratec.app.ui.search.SearchCardAdapter
import tv.talratec.app.utils.SessionManager

/**
 * Home screen: side menu tabs, a hero filled from the focused card, and the rows of the chosen
 * tab (or network). Each tab load replaces the rows; a load still running is cancelled first.
 */
class HomeActivity : AppCompatActivity() {

    /**
     * Supplies the bearer token, user and selected profile for every call; set in onCreate before
     * any loader runs.
     */
    private lateinit var session: SessionManager

    /** Written by HeroBackdropTarget once the focused title's backdrop is loaded. */
    lateinit var heroBackdrop: ImageView
    /**
     * Assigned in onCreate with heroBackdrop; as lateinit properties, reading either before then
     * throws.
     */
    lateinit var heroColorTint: View

    private lateinit var heroTitle: TextView
    private lateinit var heroDesc: TextView
    private lateinit var heroYear: TextView
    private lateinit var rowsContainer: RecyclerView
    /**
     * The six tab views in menu order; a tab click marks only itself selected, and a network click
     * clears them all.
     */
    private lateinit var navTabs: List<View>

    // One target, so a new hero load cancels the one before it.
    private val heroTarget by lazy { HeroBackdropTarget(this) }
    /**
     * The rows load in flight; loadRows cancels it before launching the next one.
     */
    private var loadJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        session = SessionManager(this)

        heroBackdrop = findViewById(R.id.heroBackdrop)
        heroColorTint = findViewById(R.id.heroColorTint)
        heroTitle = findViewById(R.id.heroTitle)
        heroDesc = findViewById(R.id.heroDesc)
        heroYear = findViewById(R.id.heroYear)
        rowsContainer = findViewById(R.id.rowsContainer)
        rowsContainer.layoutManager = LinearLayoutManager(this)

        // Must run before the performClick below, since it fills navTabs and attaches the listener
        // that starts the Inicio load.
        setupMenu()
        loadNetworks()
        checkAccess()
        // Goes through the same listener as a remote press, so Inicio is marked selected and its
        // rows start loading.
        findViewById<View>(R.id.navInicio).performClick()
        // The tour waits for the menu to be laid out
        window.decorView.postDelayed({ showHomeTourIfNeeded() }, 1500)
    }

    private fun setupMenu() {
        // Each entry pairs a menu view id with a loader that gets the bearer token and appends
        // rows to the list it is given; loaders run inside coroutineScope, so any async they start
        // is a child that loadRows waits for.
        val tabs = listOf<Pair<Int, suspend CoroutineScope.(String, MutableList<ContentRow>) -> Unit>>(
            R.id.navInicio to { token, rows ->
                try {
                    // The user and profile ids are null when the session has no user or no
                    // selected profile, and are passed as they are.
                    val resp = RetrofitClient.api.getHomeRows(token, session.getUser()?.id, session.getSelectedProfile()?.id)
                    // Continue-watching items come with watchPct, which gives them the progress card
                    resp.body()?.filter { it.items.isNotEmpty() }?.forEach {
                        // Category and genre stay null here, so these server rows get no browse
                        // card.
                        rows.add(ContentRow(it.title, it.items, it.isEpisodeRow))
                    }
                } catch (e: Exception) {
                    // The failure is only logged and the genre rows below are still appended, so
                    // Inicio can show genre rows alone.
                    Log.e(TAG, "Home rows: ${e.message}")
                }
                // Runs after the home rows, so genre rows always come after them in the list.
                loadGenreRows(token, rows)
            },
            R.id.navMovies to { token, rows ->
                rows.addAll(listOf(
                    async { latestMoviesRow(token) },
                    async { categoryMoviesRow(token) },
                    async { actionGenreRow(token) }
                ).awaitAll().filterNotNull())
            },
            R.id.navSeries to { token, rows -> loadSeriesRows(this, token, rows) },
            R.id.navAnime to { token, rows -> loadAnimeRows(this@HomeActivity, token, rows) },
            R.id.navKids to { token, rows -> loadKidsRows(this@HomeActivity, token, rows) },
            R.id.navMyList to { token, rows ->
                toRow("Mi Lista") { RetrofitClient.api.getMyList(token) }?.let { rows.add(it) }
            }
        )
        // navTabs is read inside the listener, which only fires after this assignment has
        // finished.
        navTabs = tabs.map { (id, loader) ->
            findViewById<View>(id).apply {
                setOnClickListener { v ->
                    navTabs.forEach { it.isSelected = it == v }
                    // Pressing another tab before the rows arrive cancels the earlier load.
                    loadRows(loader)
                }
            }
        }

        findViewById<View>(R.id.navSearch).setOnClickListener {
            startActivity(Intent(this, SearchActivity::class.java))
        }
        findViewById<View>(R.id.navTabLive).setOnClickListener {
            startActivity(Intent(this, LiveTVActivity::class.java))
        }
        val navAvatar = findViewById<ImageView>(R.id.navAvatar)
        // With no selected profile or no avatar, Glide gets null and shows the placeholder.
        Glide.with(this).load(session.getSelectedProfile()?.avatar).circleCrop()
            .placeholder(R.drawable.avatar).into(navAvatar)
        navAvatar.setOnClickListener {
            startActivity(Intent(this, ProfileActivity::class.java))
        }
        findViewById<View>(R.id.navLogout).setOnClickListener {
            // The session is cleared first; CLEAR_TASK with NEW_TASK then drops home and
            // everything under it, so Back from login cannot return here.
            session.logout()
            startActivity(Intent(this, LoginActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            })
            finish()
        }
    }

    /**
     * Replaces the rows with what [loader] adds; a loader that throws leaves the rows it had
     * added before the failure.
     */
    private fun loadRows(loader: suspend CoroutineScope.(String, MutableList<ContentRow>) -> Unit) {
        loadJob?.cancel()
        loadJob = lifecycleScope.launch {
            // A fresh list per load; the adapter is built only after the loader is done, so rows
            // appear together rather than one by one.
            val rows = mutableListOf<ContentRow>()
            try {
                // coroutineScope waits for every async the loader starts; a child that throws
                // cancels its siblings and the exception lands in the catch below.
                coroutineScope { loader(session.getBearerToken(), rows) }
            } catch (e: Exception) {
                Log.e(TAG, "Rows: ${e.message}")
            }
            // Every load replaces the whole adapter, passing the hero, detail and browse handlers
            // as function references.
            rowsContainer.adapter = HomeRowsAdapter(rows, ::showHero, ::openDetail, ::openBrowse)
            // With no rows or an empty first row, the hero keeps whatever it last showed.
            rows.firstOrNull()?.items?.firstOrNull()?.let { showHero(it) }
        }
    }

    /**
     * Fills the side network list once, in parallel with the first tab load.
     */
    private fun loadNetworks() {
        val list = findViewById<RecyclerView>(R.id.navNetworksList)
        list.layoutManager = LinearLayoutManager(this)
        lifecycleScope.launch {
            try {
                val resp = RetrofitClient.api.getNetworks(session.getBearerToken())
                // A null body gives an empty list. A network click clears every tab's selection,
                // since a network is not a tab, and loads that network's titles as one row named
                // after it.
                list.adapter = NetworkSidebarAdapter(resp.body().orEmpty()) { network ->
                    navTabs.forEach { it.isSelected = false }
                    loadRows { token, rows ->
                        val content = RetrofitClient.api.getNetworkContent(token, network.id).body()?.content
                        // No row is added for a missing or empty list, so the rows area is left
                        // empty for that network.
                        if (!content.isNullOrEmpty()) rows.add(ContentRow(network.name, content))
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Networks: ${e.message}")
            }
        }
    }

    /** An account whose TV access has ended goes to the plans screen and leaves home. */
    private fun checkAccess() {
        lifecycleScope.launch {
            try {
                val resp = RetrofitClient.api.checkTvAccess(session.getBearerToken())
                // Only an explicit false leaves home; a null body, a missing field or a failed
                // call keeps it open.
                if (resp.body()?.allowed == false) {
                    startActivity(Intent(this@HomeActivity, TrialExpiredActivity::class.java))
                    finish()
                }
            } catch (e: Exception) {
                Log.e(TAG, "TV access: ${e.message}")
            }
        }
    }

    private fun showHero(content: Content) {
        heroTitle.text = content.title
        heroDesc.text = content.description
        // A missing year shows as blank rather than as "null".
        heroYear.text = content.year?.toString() ?: ""
        // Backdrop first, poster as fallback; asBitmap matches the bitmap target.
        Glide.with(this).asBitmap().load(content.backdrop ?: content.poster).into(heroTarget)
    }

    private fun openDetail(content: Content) {
        val intent = Intent(this, DetailActivity::class.java)
        intent.putExtra("content_id", content.id)
        intent.putExtra("content_title", content.title)
        intent.putExtra("content_poster", content.poster)
        intent.putExtra("content_backdrop", content.backdrop)
        intent.putExtra("content_description", content.description)
        intent.putExtra("content_genre", content.genre)
        // A missing year is sent as 0, since an Int extra cannot be null.
        intent.putExtra("content_year", content.year ?: 0)
        intent.putExtra("content_category", content.category)
        // A continue-watching card resumes where it was left
        if (content.watchPct > 0.0) {
            // Sent only when watchPct is above 0, so a card with no progress carries no resume
            // extras.
            intent.putExtra("resume_sec", content.resumeSec)
            intent.putExtra("cw_season_num", content.cwSeasonNum)
            intent.putExtra("cw_episode_num", content.cwEpisodeNum)
        }
        startActivity(intent)
    }

    /** "Navegar más": the whole category/genre as a grid over home; Back closes it. */
    private fun openBrowse(category: String?, genre: String?, title: String?) {
        // A full-screen dialog rather than a new activity, so home stays underneath with its rows
        // as loaded.
        val dialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(R.layout.activity_catalog_grid)
        dialog.findViewById<TextView>(R.id.catalogTitle).text = title
        val grid = dialog.findViewById<RecyclerView>(R.id.catalogGrid)
        grid.layoutManager = GridLayoutManager(this, 6)
        val loading = dialog.findViewById<ProgressBar>(R.id.catalogLoading)
        // Shown before the fetch so the spinner is visible while the call runs.
        dialog.show()
        lifecycleScope.launch {
            try {
                // Asks for up to 300 titles; a null category or genre is passed through as it is.
                val resp = RetrofitClient.api.getContent(session.getBearerToken(), category, genre, limit = 300)
                // Grid cards open the same detail screen as home cards; a null body shows an empty
                // grid.
                grid.adapter = SearchCardAdapter(resp.body().orEmpty()) { openDetail(it) }
                grid.requestFocus()
            } catch (e: Exception) {
                Log.e(TAG, "Browse: ${e.message}")
            }
            // The spinner hides after success or failure; after a failure the grid stays empty.
            loading.visibility = View.GONE
        }
    }

    /** First run only: spotlights the side menu entries; HomeTourListener marks it done. */
    private fun showHomeTourIfNeeded() {
        val prefs = getSharedPreferences("talratec_tour", MODE_PRIVATE)
        // isFinishing covers the delayed post landing after logout or a refused access check has
        // already closed home.
        if (prefs.getBoolean("home_tour_done", false) || isFinishing) return
        val root = findViewById<ViewGroup>(android.R.id.content)
        val mainContainer = findViewById<ViewGroup>(R.id.mainContainer)
        val sideMenu = findViewById<ViewGroup>(R.id.sideMenu)
        val tourView = TourOverlayView(this)
        // Added to the window's content root so it covers both the side menu and the main
        // container.
        root.addView(tourView, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ))
        // Nothing behind the overlay takes focus until the tour ends
        mainContainer.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        sideMenu.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        // Five steps, shown in list order, each pointing at a menu view with its caption.
        val steps = listOf(
            TourStep(findViewById(R.id.navInicio), "Inicio, Películas, Series, Anime y Kids: cada sección con sus filas de títulos.", true),
            TourStep(findViewById(R.id.navMyList), "Mi Lista guarda los títulos que agregues para ver después.", true),
            TourStep(findViewById(R.id.navSearch), "Busca cualquier título o explora por categoría y género.", true),
            TourStep(findViewById(R.id.navTabLive), "Aquí encuentras los canales de TV en vivo.", true),
            TourStep(findViewById(R.id.navAvatar), "Tu perfil: lo que viste, tu lista y tus reseñas.", true)
        )
        // The listener is handed the prefs, both containers whose focus was blocked, and the root
        // that holds the overlay.
        tourView.startTour(steps, HomeTourListener(prefs, mainContainer, sideMenu, root, tourView))
    }

    /** One content call as a row: null when the call fails or brings no items. */
    private suspend fun toRow(
        title: String,
        isEpisodeRow: Boolean = false,
        category: String? = null,
        genre: String? = null,
        call: suspend () -> Response<List<Content>>
    ): ContentRow? = try {
        // Only the call runs on Dispatchers.IO. body() is null for an error status, which is
        // treated like an empty list.
        val items = withContext(Dispatchers.IO) { call() }.body()
        // Example: 20 titles give a row carrying the category and genre that enable its browse
        // card; 0 titles give null, which callers drop with filterNotNull or ?.let.
        if (items.isNullOrEmpty()) null else ContentRow(title, items, isEpisodeRow, category, genre)
    } catch (e: Exception) {
        // The error is logged with the row title and turned into null, so one failed row does not
        // throw into the loader.
        Log.e(TAG, "Row $title: ${e.message}")
        null
    }

    /**
     * This and fetchGenre pass a category (and genre) through, so their rows get a browse card;
     * the three helpers below pass neither.
     */
    suspend fun fetchCategory(token: String, category: String, title: String) =
        toRow(title, category = category) { RetrofitClient.api.getContent(token, category = category) }

    suspend fun fetchGenre(token: String, category: String, genre: String, title: String) =
        toRow(title, category = category, genre = genre) { RetrofitClient.api.getContentByGenre(token, category, genre) }

    /**
     * Marked as an episode row and given no category, so it gets no browse card.
     */
    suspend fun fetchLatestEpisodes(token: String, category: String) =
        toRow("Últimos Episodios", isEpisodeRow = true) { RetrofitClient.api.getLatestEpisodes(token, category) }

    suspend fun fetchKids(token: String, genre: String?, title: String) =
        toRow(title) { RetrofitClient.api.getKidsContent(token, genre = genre) }

    /**
     * Capped at 20 titles, while the browse grid asks for 300.
     */
    suspend fun fetchLatestMovies(token: String) =
        toRow("Últimas Películas") { RetrofitClient.api.getContent(token, category = "movies", limit = 20) }

    private companion object {
        const val TAG = "HOME"
    }
}
