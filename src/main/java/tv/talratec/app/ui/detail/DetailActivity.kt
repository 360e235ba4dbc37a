/*
 * Shows the detail screen for one catalogue title. Intent extras are drawn at once, and then one
 * coroutine fetches the full record, the cast, My List membership, the watched state and the
 * reviews, each filling its own section. The full record in content feeds the season tabs and the
 * episode lookup that turns saved progress into a resume target. Progress is fetched by
 * setupButtons and by loadProgressAndUpdateButton, which also runs on every onResume, so the
 * resume fields are shared state that the most recent response rewrites. Play-button clicks and
 * episode taps both end in openPlayer, which hands everything to PlayerActivity as extras.
 */
package tv.talratec.app.ui.detail

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import jp.wasabeef.glide.transformations.BlurTransformation
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import tv.talratec.app.R
import tv.talratec.app.api.RetrofitClient
import tv.talratec.app.models.CastMember
import tv.talratec.app.models.Content
import tv.talratec.app.models.Season
import tv.talratec.app.models.StreamLink
import tv.talratec.app.ui.home.TourOverlayView
import tv.talratec.app.ui.home.TourStep
import tv.talratec.app.ui.player.PlayerActivity
import tv.talratec.app.utils.SessionManager

/**
 * All coroutines here run in lifecycleScope on the main thread, so they can read and write the
 * fields and views below without extra synchronisation.
 */
class DetailActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before setupButtons runs. Every request takes its bearer token from
     * here, and getBestUrl reads the user's plan from it.
     */
    internal lateinit var session: SessionManager
    /**
     * Stays null until getContentById succeeds. Until then, the episode lookups in setupButtons
     * and loadProgressAndUpdateButton find nothing, and the resume URL stays null.
     */
    private var content: Content? = null
    /**
     * Written by loadSeason each time a tab is clicked or focused.
     */
    private var selectedSeasonIndex = 0
    /**
     * Holds the season tabs in the same order as content.seasons, so a tab's position equals the
     * season index passed to loadSeason and updateSeasonTabStyles. setupEpisodes clears and
     * rebuilds it.
     */
    private val seasonTabViews = mutableListOf<TextView>()
    /**
     * Saved playback position in whole seconds. 0 means there is no progress, and this value is
     * what the play button passes to the player as resume_sec.
     */
    private var resumeSec = 0L
    /**
     * Best stream URL of the episode the play button will open. While it is null, a click opens
     * the player without direct_url.
     */
    private var resumeEpisodeUrl: String? = null
    private var resumeEpisodeTitle: String? = null
    /**
     * Season and episode numbers that go with resumeEpisodeUrl, sent to the player as
     * season_number and episode_number.
     */
    private var resumeSeasonNum: Int = 0
    private var resumeEpisodeNum: Int = 0
    /**
     * Mirrors the server state after each request or toggle, and drives updateMyListBtn and
     * updateWatchedBtn respectively.
     */
    private var isInMyList = false
    private var isWatched = false
    private var isContentWatched = false

    /**
     * Copied from the launching intent so later callbacks do not re-read extras. An absent extra
     * becomes "" or 0.
     */
    private var contentId    = ""
    private var contentTitle = ""
    private var contentCategory = ""
    private var contentYear = 0
    private var contentGenre = ""
    /**
     * Continue-watching season and episode from the launcher. openPlayer forwards them only when
     * they are greater than 0.
     */
    private var cwSeasonNum = 0
    private var cwEpisodeNum = 0

    /**
     * Order matters: the layout must be set before any findViewById, and session must exist before
     * setupButtons starts its progress request.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)
        session = SessionManager(this)

        // A missing id becomes "". loadProgressAndUpdateButton then returns early, but the
        // requests below are still sent with the empty id.
        contentId    = intent.getStringExtra("content_id") ?: ""
        contentTitle = intent.getStringExtra("content_title") ?: ""
        val poster   = intent.getStringExtra("content_poster")
        val backdrop = intent.getStringExtra("content_backdrop")
        val desc     = intent.getStringExtra("content_description") ?: ""
        contentGenre     = intent.getStringExtra("content_genre") ?: ""
        contentYear      = intent.getIntExtra("content_year", 0)
        contentCategory  = intent.getStringExtra("content_category") ?: ""
        cwSeasonNum = intent.getIntExtra("cw_season_num", 0)
        cwEpisodeNum = intent.getIntExtra("cw_episode_num", 0)

        // Fills the screen from intent data alone, so text and the blurred backdrop appear before
        // any network reply.
        setupBasicInfo(contentTitle, backdrop, poster, desc, contentGenre, contentYear, contentCategory)
        // Starts its own progress request, which can return before content is loaded. The reload
        // after setupEpisodes below covers that case.
        setupButtons(contentCategory)
        // Runs after setupButtons, so the focus listeners it sets on the inner button views add to
        // those set on the containers.
        setupButtonFocus()
        // Tour Interactivo personalizado (espera a que cargue la UI principal)
        window.decorView.postDelayed({ showDetailTourIfNeeded() }, 1500)

        // Cargar contenido completo desde API
        lifecycleScope.launch {
            try {
                // One token is read and reused for the sequential requests below.
                val bearer = session.getBearerToken()
                // Runs on the main dispatcher of lifecycleScope, so the views below can be touched
                // directly. The coroutine is cancelled when the activity is destroyed.
                // A failed content request leaves the sections below to load on their own.
                val response = runCatching { RetrofitClient.api.getContentById(bearer, contentId) }.getOrNull()
                // Only a successful reply with a body fills the full-record views. Otherwise
                // control skips straight to the cast request.
                if (response != null && response.isSuccessful && response.body() != null) {
                    val c = response.body()!!
                    content = c
                    // Episodes are built first, then progress is reloaded, so the saved season and
                    // episode can now be matched against content.seasons to get a URL.
                    setupEpisodes(c)
                    loadProgressAndUpdateButton()
                    // When a logo exists, the image replaces the text title and the title view is
                    // hidden.
                    if (!c.logo.isNullOrEmpty()) {
                        val logoView = findViewById<ImageView>(R.id.detailLogo)
                        val titleView = findViewById<TextView>(R.id.detailTitle)
                        logoView?.visibility = View.VISIBLE
                        titleView?.visibility = View.GONE
                        Glide.with(this@DetailActivity).load(c.logo).into(logoView!!)
                    }
                    // Clasificación
                    c.classification?.let { cls ->
                        val clsView = findViewById<TextView>(R.id.detailClassification)
                        clsView.text = cls
                        clsView.visibility = View.VISIBLE
                    }
                    // Badges audio + subtítulos
                    val badgesContainer = findViewById<TextView>(R.id.detailClassification).parent as? LinearLayout
                    badgesContainer?.let { cont ->
                        cont.findViewWithTag<LinearLayout>("lang_badges")?.let { prev -> cont.removeView(prev) }
                        val row = LinearLayout(this@DetailActivity).apply {
                            tag = "lang_badges"
                            orientation = LinearLayout.HORIZONTAL
                            layoutParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                            ).also { it.marginEnd = 8 }
                        }
                        // Badges de audio (uno por idioma)
                        c.audioLangs?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }?.forEach { lang ->
                            TextView(this@DetailActivity).apply {
                                text = lang
                                textSize = 10f
                                setTextColor(Color.WHITE)
                                setPadding(8, 4, 8, 4)
                                background = GradientDrawable().apply {
                                    shape = GradientDrawable.RECTANGLE
                                    cornerRadius = 4f
                                    setStroke(2, Color.parseColor("#1CE783"))
                                }
                                layoutParams = LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                                ).also { it.marginEnd = 6 }
                            }.also { row.addView(it) }
                        }
                        // Badge de subtítulos
                        if (!c.subtitleLangs.isNullOrEmpty()) {
                            TextView(this@DetailActivity).apply {
                                text = "SUB"
                                textSize = 10f
                                setTextColor(Color.WHITE)
                                setPadding(8, 4, 8, 4)
                                background = GradientDrawable().apply {
                                    shape = GradientDrawable.RECTANGLE
                                    cornerRadius = 4f
                                    setStroke(2, Color.parseColor("#64B4FF"))
                                }
                                layoutParams = LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                                ).also { it.marginEnd = 6 }
                            }.also { row.addView(it) }
                        }
                        // The row is inserted right after the classification view. If
                        // classification sits at child index 2, the row goes to index 3.
                        val clsIndex = cont.indexOfChild(findViewById(R.id.detailClassification))
                        cont.addView(row, clsIndex + 1)
                    }

                    // The rating string is shown unchanged, and the score icon is loaded remotely
                    // by Glide.
                    c.rating?.let { tmdbScore ->
                        val tmdbContainer = findViewById<LinearLayout>(R.id.detailTmdbContainer)
                        val tmdbScoreView = findViewById<TextView>(R.id.detailTmdbScore)
                        val tmdbIcon = findViewById<ImageView>(R.id.detailTmdbIcon)
                        tmdbScoreView.text = tmdbScore
                        tmdbContainer?.visibility = View.VISIBLE
                        Glide.with(this@DetailActivity)
                            .load("https://www.themoviedb.org/assets/2/v4/logos/v2/blue_short-8e7b30f73a4020692ccca9c88bafe5dcb6f8a62a4c6bc55cd9ba82bb2cd95f6c.svg")
                            .into(tmdbIcon)
                    }
                    c.rtScore?.let {
                        findViewById<LinearLayout>(R.id.detailRtContainer)?.visibility = View.VISIBLE
                        // The score gets a percent sign appended, so 87 is shown as "87%".
                        findViewById<TextView>(R.id.detailRtScore).apply { text = "$it%"; visibility = View.VISIBLE }
                        findViewById<TextView>(R.id.detailRtIcon).visibility = View.VISIBLE
                    }
                    c.metascore?.let {
                        findViewById<TextView>(R.id.detailMetascore).apply { text = it.toString(); visibility = View.VISIBLE }
                        findViewById<TextView>(R.id.detailMetaIcon).visibility = View.VISIBLE
                    }
                }

                // Cargar reparto
                try {
                    val castResponse = RetrofitClient.api.getCast(bearer, contentId)
                    if (castResponse.isSuccessful) {
                        val cast = castResponse.body()
                        // With a null or empty cast, the cast section keeps its layout visibility.
                        if (!cast.isNullOrEmpty()) {
                            setupCast(cast)
                        }
                    }
                } catch (_: Exception) {}

                // Cargar Mi Lista
                try {
                    val listResponse = RetrofitClient.api.getMyList(bearer)
                    if (listResponse.isSuccessful) {
                        val list = listResponse.body() ?: emptyList()
                        // Membership is decided by matching ids against the whole list the server
                        // returns.
                        isInMyList = list.any { it.id == contentId }
                        updateMyListBtn()
                    }
                } catch (_: Exception) {}

                // Cargar estado watched
                try {
                    val watchedResponse = RetrofitClient.api.checkWatched(bearer, contentId)
                    // Watched is true only when the body's "watched" entry equals Boolean true. A
                    // missing body, a missing key or a non-boolean value all count as not watched.
                    isWatched = watchedResponse.body()?.get("watched") == true
                    updateWatchedBtn()
                } catch (_: Exception) {}

                // Cargar reseñas
                setupReviews(contentId)

            } catch (e: Exception) {
                // Catches errors from showing the content and from the review setup. The sections
                // that did load stay on screen.
                android.util.Log.e("DETAIL", "Error: ${e.message}")
            }
        }
    }

    /**
     * Picks one playable URL from an episode's links, or returns null when the list is null or
     * empty. Premium users get the first link whose URL contains "b-cdn.net". All other users,
     * including those with no stored user, get the first link typed "free" or not on that host.
     * Both paths fall back to the first link. For example, [A on another host, B on b-cdn.net]
     * gives B for premium and A otherwise.
     */
    private fun getBestUrl(streamLinks: List<StreamLink>?): String? {
        if (streamLinks.isNullOrEmpty()) return null
        val isPremium = session.getUser()?.plan == "premium"
        if (isPremium) {
            // Premium: prefiere BunnyCDN, fallback a cualquiera
            return streamLinks.firstOrNull { it.url.contains("b-cdn.net") }?.url
                ?: streamLinks.firstOrNull()?.url
        } else {
            // Free/sin sesión: prefiere links gratuitos (no BunnyCDN), fallback a cualquiera
            return streamLinks.firstOrNull { it.type == "free" || !it.url.contains("b-cdn.net") }?.url
                ?: streamLinks.firstOrNull()?.url
        }
    }

    /**
     * Wires every action button and starts an early progress request that sets the play label and
     * the resume fields.
     */
    private fun setupButtons(category: String) {
        // Botón principal: Ver / Reanudar
        val playContainer = findViewById<LinearLayout>(R.id.btnPlayContainer)
        // The play label is assumed to be the container's second child. If it is not a TextView,
        // label updates are skipped silently.
        val playLabel = playContainer?.getChildAt(1) as? TextView

        // Cargar progreso para actualizar el botón
        lifecycleScope.launch {
            try {
                val bearer = session.getBearerToken()
                val progResponse = RetrofitClient.api.getContentProgress(bearer, contentId)
                if (progResponse.isSuccessful) {
                    val prog = progResponse.body()
                    // Progress values are read as Double and truncated. For example, current_sec
                    // 754.6 becomes 754, and any non-Double value becomes 0.
                    resumeSec = (prog?.get("current_sec") as? Double)?.toLong() ?: 0L
                    resumeSeasonNum = (prog?.get("season_num") as? Double)?.toInt() ?: 0
                    resumeEpisodeNum = (prog?.get("episode_num") as? Double)?.toInt() ?: 0
                    android.util.Log.d("DETAIL_RESUME", "body:$prog resumeSec:$resumeSec sNum:$resumeSeasonNum eNum:$resumeEpisodeNum")
                    // Only positive progress changes the label. The layout's own label text stays
                    // otherwise.
                    if (resumeSec > 0) {
                        // Buscar el episodio guardado para obtener URL, season_num y episode_num
                        if (category != "movies" && resumeSeasonNum > 0 && resumeEpisodeNum > 0) {
                            val savedSeason = content?.seasons?.firstOrNull { it.number == resumeSeasonNum }
                            val savedEp = savedSeason?.episodes?.firstOrNull {
                                it.episode?.toIntOrNull() == resumeEpisodeNum
                            }
                            resumeEpisodeUrl = getBestUrl(savedEp?.streamLinks)
                            resumeEpisodeTitle = savedEp?.title
                            playLabel?.text = "Reanudar T${resumeSeasonNum}E${resumeEpisodeNum}"
                        } else if (category == "movies") {
                            playLabel?.text = "Reanudar"
                        }
                    }
                    // Fallback: sin progreso guardado y no es película, inicializar con primer episodio
                    if (resumeSec == 0L && category != "movies") {
                        val firstSeason = content?.seasons?.firstOrNull()
                        val firstEp = firstSeason?.episodes?.firstOrNull()
                        resumeEpisodeUrl = getBestUrl(firstEp?.streamLinks)
                        resumeEpisodeTitle = firstEp?.title
                        // Tomar número real del primer episodio (campo 'episode' de la API)
                        resumeSeasonNum = content?.seasons?.firstOrNull()?.number ?: 1
                        resumeEpisodeNum = firstEp?.episode?.toIntOrNull() ?: 1
                    }
                }
            } catch (_: Exception) {}
        }

        // A series with a resolved URL plays that episode from resumeSec. Movies, and series
        // without a URL, open the player with no direct_url and season and episode 0. The
        // intro-skip bounds default to -1 while content is null.
        playContainer?.setOnClickListener {
            if (category != "movies" && resumeEpisodeUrl != null) {
                openPlayer(contentId, contentTitle, resumeEpisodeUrl,
                    contentCategory, resumeSeasonNum, resumeEpisodeNum,
                    resumeEpisodeTitle ?: "", content?.classification, contentYear, contentGenre, null, "", "", resumeSec, content?.skipIntroStart ?: -1, content?.skipIntroEnd ?: -1)
            } else {
                openPlayer(contentId, contentTitle, null, contentCategory,
                    0, 0, "", content?.classification, contentYear, contentGenre, null, "", "", resumeSec, content?.skipIntroStart ?: -1, content?.skipIntroEnd ?: -1)
            }
        }

        // Focus y animación en botón Ver
        playContainer?.setOnFocusChangeListener { v, hasFocus ->
            v.animate()
                .scaleX(if (hasFocus) 1.05f else 1.0f)
                .scaleY(if (hasFocus) 1.05f else 1.0f)
                .setDuration(120).start()
        }
        // Posted so that focus is requested after the first layout pass, when the container can
        // take focus.
        playContainer?.post { playContainer.requestFocus() }

        // Botón Quitar de Continuar
        val btnRemoveCW = findViewById<LinearLayout>(R.id.btnRemoveCWContainer)
        // The launcher's resume_sec extra is read as a Double, and the remove button is shown only
        // above 5 seconds. Per Bundle behaviour, an extra stored as another type reads as 0.0
        // here.
        val hasResume = intent.getDoubleExtra("resume_sec", 0.0) > 5.0
        if (hasResume) {
            btnRemoveCW?.visibility = View.VISIBLE
            btnRemoveCW?.setOnClickListener {
                // The token and id are read when the button is clicked. The local contentId
                // shadows the field.
                val bearerToken = SessionManager(this).getBearerToken()
                val contentId = intent.getStringExtra("content_id") ?: return@setOnClickListener
                lifecycleScope.launch {
                    try {
                        removeFromContinueWatching(bearerToken, contentId, btnRemoveCW)
                    } catch (_: Exception) {}
                }
            }
        }

        // Botón Mi Lista
        val btnMyListContainer = findViewById<LinearLayout>(R.id.btnMyListContainer)
        btnMyListContainer?.setOnClickListener { toggleMyList() }
        // Resets the scale to 1 on both gaining and losing focus, so this button never grows the
        // way the play button does.
        btnMyListContainer?.setOnFocusChangeListener { v, _ ->
            v.animate().scaleX(1f).scaleY(1f).setDuration(120).start()
        }

        // Botón Visto
        val btnWatchedContainer = findViewById<LinearLayout>(R.id.btnWatchedContainer)
        btnWatchedContainer?.setOnClickListener { toggleWatched() }
        btnWatchedContainer?.setOnFocusChangeListener { v, _ ->
            v.animate().scaleX(1f).scaleY(1f).setDuration(120).start()
        }

        // Botón Watched
        findViewById<ImageView>(R.id.btnWatched).setOnClickListener { toggleWatched() }
        // Botón Rate & Review
        findViewById<LinearLayout>(R.id.btnRateReview).setOnClickListener { showReviewDialog(contentId) }
    }

    /**
     * Raises the elevation of the focused button to 12 and drops it to 0 on focus loss.
     * listOfNotNull skips any view the layout lacks.
     */
    private fun setupButtonFocus() {
        listOfNotNull(
            findViewById<View>(R.id.btnPlay),
            findViewById<View>(R.id.btnMyList),
            findViewById<View>(R.id.btnWatched),
            findViewById<View>(R.id.btnRemoveCWContainer)
        ).forEach { btn ->
            btn.setOnFocusChangeListener { v, hasFocus ->
                v.elevation = if (hasFocus) 12f else 0f
            }
        }
        // Grows the review button by 5% while it has focus.
        findViewById<LinearLayout>(R.id.btnRateReview)?.setOnFocusChangeListener { v, hasFocus ->
            v.animate().scaleX(if (hasFocus) 1.05f else 1.0f).scaleY(if (hasFocus) 1.05f else 1.0f).setDuration(150).start()
        }
    }

    /**
     * Packs every playback parameter into extras for PlayerActivity. The -1 values for
     * skipIntroStart, skipIntroEnd and nextEpStart are the defaults sent when no timing is known.
     * direct_url is added only when non-null, and the cw extras only when they are positive.
     */
    private fun openPlayer(cId: String, title: String, directUrl: String?,
                           category: String = "", seasonNum: Int = 0, episodeNum: Int = 0,
                           episodeTitle: String = "", classification: String? = null,
                           year: Int = 0, genre: String = "",
                           nextEpisodeId: String? = null, nextEpisodeTitle: String = "",
                           episodeQueue: String = "",
                           resumeSec: Long = 0L,
                           skipIntroStart: Int = -1, skipIntroEnd: Int = -1,
                           nextEpStart: Int = -1) {
        val intent = Intent(this, PlayerActivity::class.java).apply {
            putExtra("content_id", cId)
            putExtra("content_title", title)
            putExtra("content_category", category)
            putExtra("season_number", seasonNum)
            putExtra("episode_number", episodeNum)
            putExtra("episode_title", episodeTitle)
            putExtra("content_classification", classification)
            putExtra("content_year", year)
            putExtra("content_genre", genre)
            putExtra("next_episode_id", nextEpisodeId)
            putExtra("next_episode_title", nextEpisodeTitle)
            putExtra("episode_queue", episodeQueue)
            putExtra("resume_sec", resumeSec)
            putExtra("skip_intro_start", skipIntroStart)
            putExtra("skip_intro_end", skipIntroEnd)
            putExtra("next_ep_start", nextEpStart)
            if (cwSeasonNum > 0) putExtra("cw_season_num", cwSeasonNum)
            if (cwEpisodeNum > 0) putExtra("cw_episode_num", cwEpisodeNum)
            if (directUrl != null) putExtra("direct_url", directUrl)
        }
        // Launched with REQUEST_PLAYER, so the result comes back through onActivityResult.
        startActivityForResult(intent, REQUEST_PLAYER)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Also runs right after onCreate, so on first display it fetches progress before content
     * arrives. It runs again after content loads and each time the user returns from the player.
     */
    override fun onResume() {
        super.onResume()
        // Recargar progreso cada vez que se vuelve a esta pantalla
        loadProgressAndUpdateButton()
    }

    /**
     * Refreshes resume state from the server. The id and category are captured when the call is
     * made, and an empty id makes no request.
     */
    private fun loadProgressAndUpdateButton() {
        val cId = contentId
        if (cId.isEmpty()) return
        val category = contentCategory
        lifecycleScope.launch {
            try {
                val bearer = session.getBearerToken()
                val response = RetrofitClient.api.getContentProgress(bearer, cId)
                if (response.isSuccessful && response.body() != null) {
                    val prog = response.body()
                    val sec = (prog?.get("current_sec") as? Double)?.toLong() ?: 0L
                    val sNum = (prog?.get("season_num") as? Double)?.toInt() ?: 0
                    val eNum = (prog?.get("episode_num") as? Double)?.toInt() ?: 0
                    // Only positive progress overwrites the resume fields. A zero reply leaves any
                    // earlier values, including the URL, as they were.
                    if (sec > 0) {
                        resumeSec = sec
                        resumeSeasonNum = sNum
                        resumeEpisodeNum = eNum
                        // The URL is resolved only for series with both numbers positive and
                        // content loaded. Otherwise the previous resumeEpisodeUrl is kept.
                        if (category != "movies" && sNum > 0 && eNum > 0) {
                            // Buscar URL del episodio guardado en la lista de la serie
                            val seasonData = content?.seasons?.find { it.number == sNum }
                            val epData = seasonData?.episodes?.find { it.episode?.toIntOrNull() == eNum }
                            resumeEpisodeUrl = getBestUrl(epData?.streamLinks)
                            resumeEpisodeTitle = epData?.title
                        }
                        runOnUiThread {
                            val container = findViewById<LinearLayout>(R.id.btnPlayContainer)
                            val lbl = container?.getChildAt(1) as? TextView
                            // Series with valid numbers show for example "Reanudar T1E3".
                            // Everything else with progress, including a series whose season
                            // number is 0, shows "Reanudar".
                            if (category != "movies" && sNum > 0 && eNum > 0) {
                                lbl?.text = "Reanudar T${sNum}E${eNum}"
                            } else {
                                lbl?.text = "Reanudar"
                            }
                        }
                    } else if (resumeSec == 0L && category != "movies" && content != null) {
                        // Sin progreso: primer episodio, also here because the early load in
                        // setupButtons may have run before content arrived
                        val firstSeason = content?.seasons?.firstOrNull()
                        val firstEp = firstSeason?.episodes?.firstOrNull()
                        resumeEpisodeUrl = getBestUrl(firstEp?.streamLinks)
                        resumeEpisodeTitle = firstEp?.title
                        resumeSeasonNum = firstSeason?.number ?: 1
                        resumeEpisodeNum = firstEp?.episode?.toIntOrNull() ?: 1
                    }
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Switches the icon, text and colour between the in-list and not-in-list states from
     * isInMyList.
     */
    private fun updateMyListBtn() {
        val btnIcon = findViewById<ImageView>(R.id.btnMyList)
        val btnLabel = findViewById<TextView>(R.id.btnMyListLabel)
        if (isInMyList) {
            // Ícono "en lista"
            btnIcon.setImageResource(android.R.drawable.ic_menu_delete)
            btnLabel.text = "En Mi Lista"
            btnLabel.setTextColor(0xFF1CE783.toInt())
        } else {
            // Ícono "agregar"
            btnIcon.setImageResource(R.drawable.outline_add_2_24)
            btnLabel.text = "Mi Lista"
            btnLabel.setTextColor(0xFFAAAAAA.toInt())
        }
    }

    private fun updateWatchedBtn() {
        val btnIcon = findViewById<ImageView>(R.id.btnWatched)
        val btnLabel = findViewById<TextView>(R.id.btnWatchedLabel)
        if (isWatched) {
            btnIcon.setImageResource(R.drawable.baseline_check_circle_24)
            btnLabel.text = "Vista ✓"
            btnLabel.setTextColor(0xFF1CE783.toInt())
        } else {
            btnIcon.setImageResource(R.drawable.round_check_circle_outline_24)
            btnLabel.text = "Vista"
            btnLabel.setTextColor(0xFFAAAAAA.toInt())
        }
    }

    /**
     * Chooses remove or add from the current flag, then flips the flag and redraws the button once
     * the call returns. A thrown exception leaves the flag unchanged and shows its message in a
     * long toast.
     */
    private fun toggleMyList() {
        lifecycleScope.launch {
            try {
                val bearer = session.getBearerToken()
                if (isInMyList) {
                    RetrofitClient.api.removeFromMyList(bearer, contentId)
                    isInMyList = false
                    Toast.makeText(this@DetailActivity, "Eliminado de Mi Lista", Toast.LENGTH_SHORT).show()
                } else {
                    // The add request body is a map holding the single key contentId.
                    RetrofitClient.api.addToMyList(bearer, mapOf("contentId" to contentId))
                    isInMyList = true
                    Toast.makeText(this@DetailActivity, "Añadido a Mi Lista ✓", Toast.LENGTH_SHORT).show()
                }
                updateMyListBtn()
            } catch (e: Exception) {
                android.util.Log.e("TALRATEC_MYLIST", "Error toggleMyList: ${e.message}", e)
                Toast.makeText(this@DetailActivity, "Error: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Works like toggleMyList but ignores failures silently, so on an exception the button keeps
     * its previous state.
     */
    private fun toggleWatched() {
        lifecycleScope.launch {
            try {
                val bearer = session.getBearerToken()
                if (isWatched) {
                    RetrofitClient.api.unmarkWatched(bearer, contentId)
                    isWatched = false
                    Toast.makeText(this@DetailActivity, "Marcada como no vista", Toast.LENGTH_SHORT).show()
                } else {
                    RetrofitClient.api.markWatched(bearer, contentId)
                    isWatched = true
                    Toast.makeText(this@DetailActivity, "Marcada como vista ✓", Toast.LENGTH_SHORT).show()
                }
                updateWatchedBtn()
            } catch (_: Exception) {}
        }
    }

    /**
     * The backdrop falls back to the poster and is blurred with radius 25 and sampling 3. The year
     * is written only when positive and the genre only when non-empty. Otherwise the layout's own
     * text stays.
     */
    private fun setupBasicInfo(title: String, backdrop: String?, poster: String?, desc: String, genre: String, year: Int, category: String) {
        Glide.with(this).load(backdrop ?: poster)
            .apply(RequestOptions.bitmapTransform(BlurTransformation(25, 3)))
            .centerCrop().into(findViewById<ImageView>(R.id.detailBackdrop))
        findViewById<TextView>(R.id.detailTitle).text = title
        findViewById<TextView>(R.id.detailDescription).text = desc
        if (year > 0) findViewById<TextView>(R.id.detailYear).text = "$year"
        if (genre.isNotEmpty()) findViewById<TextView>(R.id.detailGenre).text = genre
        // Botón Leer más descripción
        val descView = findViewById<TextView>(R.id.detailDescription)
        val descMoreBtn = findViewById<TextView>(R.id.detailDescMore)
        // The read-more link is always shown. A tap lifts the line limit and ellipsis, then hides
        // the link.
        descMoreBtn?.visibility = View.VISIBLE
        descMoreBtn?.setOnClickListener {
            descView?.maxLines = Int.MAX_VALUE
            descView?.ellipsize = null
            descMoreBtn.visibility = View.GONE
        }
        // Mostrar tipo solo si no es la categoría general
        val categoryLabel = when (category) {
            "movies", "series", "anime" -> ""
            else -> category.uppercase()
        }
        findViewById<TextView>(R.id.detailCategory).text = categoryLabel
    }

    /**
     * Shows the cast as a horizontal list. Tapping a member opens the filmography modal for that
     * member.
     */
    private fun setupCast(cast: List<CastMember>) {
        findViewById<LinearLayout>(R.id.castSection).visibility = View.VISIBLE
        val rv = findViewById<RecyclerView>(R.id.castList)
        rv.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        rv.adapter = CastAdapter(cast) { member ->
            showActorModal(member)
        }
    }

    /**
     * Builds one tab per season and loads the first season's episodes. Content with no seasons
     * leaves the section's layout visibility unchanged.
     */
    private fun setupEpisodes(c: Content) {
        if (c.seasons.isNotEmpty()) {
            findViewById<LinearLayout>(R.id.episodesSection).visibility = View.VISIBLE
            findViewById<View>(R.id.episodesDivider).visibility = View.VISIBLE
            val seasonTabs  = findViewById<LinearLayout>(R.id.seasonTabsContainer)
            val episodesList = findViewById<RecyclerView>(R.id.episodesList)

            episodesList.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
            seasonTabViews.clear()
            // Both the list and the container are cleared, so a rebuild does not stack old tabs.
            seasonTabs.removeAllViews()

            // Converts dp to pixels. At density 2.0, the 6 dp margin becomes 12 px.
            val marginPx = (6 * resources.displayMetrics.density).toInt()
            val paddingH = (20 * resources.displayMetrics.density).toInt()
            val paddingV = (10 * resources.displayMetrics.density).toInt()

            c.seasons.forEachIndexed { index, season ->
                val tabView = TextView(this).apply {
                    // A blank season name falls back to "Temporada" plus the number, for example
                    // "Temporada 2".
                    text = season.name.ifEmpty { "Temporada ${season.number}" }
                    textSize = 13f
                    setPadding(paddingH, paddingV, paddingH, paddingV)
                    isFocusable = true
                    isFocusableInTouchMode = true
                    val lp = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).also { it.setMargins(0, 0, marginPx, 0) }
                    layoutParams = lp
                    setOnClickListener {
                        loadSeason(this@DetailActivity, episodesList, c, season, index)
                    }
                    // Focus also loads the season, so moving across tabs with the D-pad switches
                    // episodes without a click. The scroll keeps the focused tab's left edge in
                    // view.
                    setOnFocusChangeListener { _, hasFocus ->
                        if (hasFocus) {
                            loadSeason(this@DetailActivity, episodesList, c, season, index)
                            // The tab's parent is the tabs container, and that container's parent
                            // is expected to be the horizontal scroller. With any other parent, no
                            // scrolling happens.
                            val parent = parent?.parent
                            if (parent is HorizontalScrollView) {
                                parent.post { parent.smoothScrollTo(this.left, 0) }
                            }
                        }
                    }
                }
                seasonTabViews.add(tabView)
                seasonTabs.addView(tabView)
            }

            if (c.seasons.isNotEmpty()) loadSeason(this, episodesList, c, c.seasons.first(), 0)

            // Tabs built in code have no ids, so ids are generated first. The left and right focus
            // links need real ids.
            seasonTabViews.forEach { if (it.id == View.NO_ID) it.id = View.generateViewId() }
            // Chains each tab to its neighbours. The first tab has no left target and the last has
            // no right target, so those edges keep default focus search.
            for (idx in 0 until seasonTabViews.size) {
                if (idx > 0) seasonTabViews[idx].nextFocusLeftId = seasonTabViews[idx - 1].id
                if (idx < seasonTabViews.size - 1) seasonTabViews[idx].nextFocusRightId = seasonTabViews[idx + 1].id
            }
        }
    }

    /**
     * The selected tab gets a white pill with black text. The others get a transparent pill with a
     * faint outline and translucent text. The 100f corner radius rounds the short ends fully.
     */
    private fun updateSeasonTabStyles(activity: DetailActivity, selectedIndex: Int) {
        activity.seasonTabViews.forEachIndexed { index, tab ->
            if (index == selectedIndex) {
                tab.background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE; cornerRadius = 100f
                    setColor(Color.WHITE)
                }
                tab.setTextColor(Color.BLACK); tab.textSize = 13f
            } else {
                tab.background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE; cornerRadius = 100f
                    setColor(Color.TRANSPARENT); setStroke(1, Color.argb(80, 255, 255, 255))
                }
                tab.setTextColor(0xAAFFFFFF.toInt()); tab.textSize = 13f
            }
        }
    }

    /**
     * Marks the season as selected, restyles the tabs and replaces the episode adapter on every
     * call, including every focus change.
     */
    private fun loadSeason(activity: DetailActivity, rv: RecyclerView, content: Content, season: Season, index: Int) {
        activity.selectedSeasonIndex = index
        updateSeasonTabStyles(activity, index)

        val episodes = season.episodes ?: emptyList()
        rv.adapter = EpisodeAdapter(episodes) { ep ->
            val url = getBestUrl(ep.streamLinks)
            if (url != null) {
                val eps = season.episodes ?: emptyList()
                // indexOf compares by equality, so for equal episodes the first match is used.
                val epIndex = eps.indexOf(ep)
                val next = eps.getOrNull(epIndex + 1)
                // Construir cola de episodios siguientes con URL directa
                val queue = eps.drop(epIndex + 1).mapNotNull { e ->
                    val u = getBestUrl(e.streamLinks)
                    if (u.isNullOrEmpty()) null
                    else JSONObject().apply {
                        put("url", u)
                        put("title", e.title ?: "")
                        put("episodeNum", e.episode ?: 0)
                        put("seasonNum", season.number)
                    }
                }
                // The queue travels as a JSON array string in the episode_queue extra.
                val episodeQueueJson = JSONArray(queue).toString()
                // The value passed as nextEpisodeId is the next episode's best URL, or "" when
                // there is none. next is taken even without a link, unlike in the queue.
                openPlayer(content.id, content.title, url,
                    content.category, season.number, ep.episode?.toIntOrNull() ?: 0,
                    ep.title ?: "",
                    content.classification, content.year ?: 0, content.genre ?: "",
                    getBestUrl(next?.streamLinks) ?: "", next?.title ?: "", episodeQueueJson,
                    0L, ep.skipIntroStart ?: content.skipIntroStart ?: -1, ep.skipIntroEnd ?: content.skipIntroEnd ?: -1, ep.nextEpStart ?: -1)
            }
        }
    }

    /**
     * Runs in its own coroutine with its own try. An empty or failed reply leaves the reviews
     * section as the layout set it.
     */
    fun setupReviews(cId: String) {
        lifecycleScope.launch {
            try {
                val bearer = session.getBearerToken()
                val response = RetrofitClient.api.getReviews(bearer, cId)
                if (response.isSuccessful) {
                    val reviews = response.body()
                    if (!reviews.isNullOrEmpty()) {
                        findViewById<LinearLayout>(R.id.reviewsSection).visibility = View.VISIBLE
                        val rv = findViewById<RecyclerView>(R.id.reviewsList)
                        rv.layoutManager = LinearLayoutManager(this@DetailActivity, RecyclerView.HORIZONTAL, false)
                        rv.adapter = ReviewAdapter(reviews)
                    }
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Builds the review dialog in code. selectedRating is captured by the star and submit
     * listeners, and 0 means no star has been chosen.
     */
    private fun showReviewDialog(contentId: String) {
        var selectedRating = 0
        val dialog = AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_MinWidth)
            .setTitle("Escribe tu reseña")
            .create()

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 32, 48, 32)
        }

        val ratingLabel = TextView(this).apply {
            text = "Puntuación (1-5 estrellas)"
            setTextColor(0xFFCCCCCC.toInt())
            textSize = 13f
            setPadding(0, 0, 0, 8)
        }
        val stars = mutableListOf<TextView>()
        val starsLayout = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, 0, 0, 16)
            // Star i fills stars 1 through i. Tapping the third star fills indices 0, 1 and 2 and
            // outlines the other two.
            for (i in 1..5) {
                val star = TextView(this@DetailActivity).apply {
                    text = "☆"; textSize = 32f
                    setTextColor(0xFFAAAAAA.toInt())
                    setPadding(8, 0, 8, 0); isFocusable = true
                    setOnClickListener {
                        selectedRating = i
                        stars.forEachIndexed { j, s ->
                            s.text = if (j < i) "★" else "☆"
                            s.setTextColor(if (j < i) 0xFFF5C518.toInt() else 0xFFAAAAAA.toInt())
                        }
                    }
                    // Each star is added inside its own apply, so the list order matches 1..5 and
                    // index j lines up with star j+1.
                    stars.add(this)
                }
                addView(star)
            }
        }

        val commentInput = EditText(this).apply {
            hint = "Tu reseña (opcional)..."
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 3; setTextColor(Color.WHITE)
            setHintTextColor(0xFF666666.toInt())
        }

        val submitBtn = Button(this).apply {
            text = "Publicar reseña"
            setTextColor(Color.BLACK)
            backgroundTintList = android.content.res.ColorStateList.valueOf(0xFF1CE783.toInt())
        }

        layout.addView(ratingLabel)
        layout.addView(starsLayout)
        layout.addView(commentInput)
        layout.addView(submitBtn)
        dialog.setView(layout)
        dialog.show()

        submitBtn.setOnClickListener {
            // Submitting without a star only shows a toast. The dialog stays open.
            if (selectedRating == 0) {
                Toast.makeText(this, "Selecciona una puntuación", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The comment is sent exactly as typed, so it may be empty.
            val comment = commentInput.text.toString()
            lifecycleScope.launch { postReview(contentId, selectedRating, comment, dialog) }
        }
    }

    /**
     * Opens a dark modal with the actor's photo, name and character, shows a spinner, then swaps
     * the spinner for a four-column grid of the actor's titles once the request succeeds.
     */
    private fun showActorModal(actor: CastMember) {
        val dialog = AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_MinWidth).create()

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF141414.toInt())
            setPadding(0, 0, 0, 24)
        }

        // Header: photo + name + characterName
        val header = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(24, 24, 24, 16)
        }
        val photo = ImageView(this).apply {
            // The photo is sized in raw pixels, 64 by 64, and circle-cropped by Glide with an
            // avatar placeholder.
            layoutParams = LinearLayout.LayoutParams(64, 64)
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        Glide.with(this).load(actor.photo).circleCrop()
            .placeholder(R.drawable.avatar).into(photo)
        val info = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(16, 0, 0, 0)
        }
        info.addView(TextView(this).apply {
            text = actor.name; textSize = 18f
            setTextColor(Color.WHITE)
            setTypeface(null, android.graphics.Typeface.BOLD)
        })
        info.addView(TextView(this).apply {
            text = actor.characterName ?: ""; textSize = 13f
            setTextColor(0xFF888888.toInt())
        })
        header.addView(photo)
        header.addView(info)

        // Section label
        root.addView(header)
        root.addView(TextView(this).apply {
            text = "CONOCIDO POR"; textSize = 11f
            setTextColor(0xFF666666.toInt())
            setTypeface(null, android.graphics.Typeface.BOLD)
            letterSpacing = 0.15f
            setPadding(24, 8, 24, 12)
        })

        // Loading spinner
        val spinner = ProgressBar(this)
        root.addView(spinner)
        dialog.setView(root)
        dialog.show()

        // Cargar filmografía
        lifecycleScope.launch {
            try {
                val bearer = session.getBearerToken()
                // The request is keyed by the actor's id from the cast list.
                val resp = RetrofitClient.api.getActorContent(bearer, actor.id)
                if (resp.isSuccessful && resp.body() != null) {
                    val titles = resp.body()!!.titles
                    root.removeView(spinner)
                    // Grid 4 columnas igual que modal de género
                    val recycler = RecyclerView(this@DetailActivity).apply {
                        layoutManager = GridLayoutManager(this@DetailActivity, 4)
                        clipToPadding = false
                        setPadding(16, 0, 16, 0)
                        adapter = ActorModalAdapter(titles, dialog, this@DetailActivity)
                    }
                    root.addView(recycler)
                }
            } catch (_: Exception) {
                // On an exception, the spinner is removed and only the header and label stay.
                root.removeView(spinner)
            }
        }
    }

    /**
     * Shows the detail tour once, while detail_tour_done is false. Any of the five target views
     * missing from the layout cancels it for this visit. It is scheduled 1500 ms after onCreate.
     */
    private fun showDetailTourIfNeeded() {
        val prefs = getSharedPreferences("talratec_tour", MODE_PRIVATE)
        val tourDone = prefs.getBoolean("detail_tour_done", false)
        
        if (!tourDone) {
            val btnPlay = findViewById<View>(R.id.btnPlay) ?: return
            val btnMyList = findViewById<View>(R.id.btnMyList) ?: return
            val btnWatched = findViewById<View>(R.id.btnWatched) ?: return
            val castSection = findViewById<View>(R.id.castSection) ?: return
            val btnRateReview = findViewById<View>(R.id.btnRateReview) ?: return
            
            val rootView = window.decorView.findViewById<ViewGroup>(android.R.id.content)
            val tourOverlay = TourOverlayView(this)
            // The overlay covers the whole content area and is removed by the listener's
            // callback.
            rootView.addView(tourOverlay, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))

            // Steps follow the on-screen order of play, list, watched, cast and review.
            // castSection is targeted whatever its current visibility.
            val steps = listOf(
                TourStep(btnPlay, "Reproduce instantáneamente al dar click en OK en tu control."),
                TourStep(btnMyList, "Aquí podrás agregar a tu lista cualquier título para ver después."),
                TourStep(btnWatched, "Aquí podrás marcar los títulos que ya viste, para llevar el registro."),
                TourStep(castSection, "Aquí podrás ver el Reparto y buscar todos los títulos sobre ese actor en Talratec."),
                TourStep(btnRateReview, "Aquí podrás dejar tu calificación y Review para mostrarle a más usuarios qué tan bueno es este título.")
            )

            // The listener receives the preferences, the root view and the overlay.
            val listener = DetailTourListener(prefs, rootView, tourOverlay)

            tourOverlay.startTour(steps, listener)
        }
    }

    companion object {
        /**
         * Request code used by openPlayer when launching PlayerActivity.
         */
        private const val REQUEST_PLAYER = 1001
    }
}
