/*
 * Plays a live channel full screen on a shared ExoPlayer, with a timed controls bar and a
 * scrollable mini-guide of channels and their current programme on top. onCreate reads the URL,
 * the channel id and index, and a JSON channel list and EPG map from the intent. It then binds the
 * views and attaches the player held by LiveTVPlayerManager, creating one if there is none and
 * reloading only when the URL differs. Remote keys drive the overlays: down opens the guide,
 * center or enter shows the controls, and back closes the guide or the screen. One main-thread
 * handler runs the clock tick and the auto-hide timers. Picking a guide row updates
 * currentChannelIndex and currentChannelId, which the controls bar, favourites and the highlighted
 * row all read.
 */
package tv.talratec.app.ui.livetv

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import tv.talratec.app.R
import tv.talratec.app.models.Content
import tv.talratec.app.utils.SessionManager

// Live TV en pantalla completa con mini-guía
class LiveTVFullscreenActivity : AppCompatActivity() {

    /**
     * Shared with LiveTVPlayerManager; it is set in setupExoPlayer and cleared in onDestroy, so
     * later methods reach it through a null check.
     */
    private var exoPlayer: ExoPlayer? = null
    /**
     * Kept so onDestroy can remove exactly the listener this screen added from a player that
     * outlives it.
     */
    private var playerListener: Player.Listener? = null
    private lateinit var playerView: PlayerView

    /**
     * controlsVisible and guideVisible track whether each overlay is showing, and onKeyDown and
     * the guide click consult them.
     */
    private var controlsVisible = false
    private var guideVisible = false
    /**
     * Main-looper handler for the clock tick, both auto-hide timers and the delayed focus and hide
     * posts; onDestroy clears all of them at once.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Stored as fields so the same instance can be removed before it is posted again, which
     * restarts a timeout rather than stacking a second one.
     */
    private val hideControlsRunnable = Runnable { hideControls() }
    private val hideGuideRunnable = Runnable { hideGuide() }

    private var currentUrl = ""
    private var currentChannelId = ""
    /**
     * Position in allChannels of the playing channel; it picks the highlighted guide row and the
     * controls-bar logo, so it must stay in step with currentChannelId.
     */
    private var currentChannelIndex = 0
    /**
     * Starts false and flips only after a 2xx reply in toggleFavorite, where it chooses between
     * POST and DELETE.
     */
    private var isFavorite = false

    // Mini guía
    private lateinit var miniGuideOverlay: LinearLayout
    private lateinit var guideChannelList: RecyclerView
    private lateinit var guideClock: TextView
    private lateinit var guideDate: TextView
    private lateinit var fsChannelLogo: ImageView
    private lateinit var fsControls: LinearLayout
    private lateinit var fsEpgProgram: TextView
    private lateinit var fsEpgTime: TextView
    private lateinit var fsEpgProgress: View
    private lateinit var fsLabelSubtitles: TextView

    // Reloj en vivo
    private val clockRunnable = object : Runnable {
        // Re-posts itself every 30 seconds, so the HH:mm clock lags real time by at most that
        // much; onCreate schedules the first tick.
        override fun run() {
            updateClock()
            handler.postDelayed(this, 30_000)
        }
    }

    // Datos EPG recibidos por intent
    private var allChannels: List<Content> = emptyList()
    /**
     * Keyed by channel id; each inner map is read for "current", "start" and "end", where start
     * and end are HH:mm strings that calculateEpgProgress parses.
     */
    private var epgMap: Map<String, Map<String, String>> = emptyMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_fullscreen)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideSystemUi()

        // Intent data must load first: GuideAdapter reads allChannels and currentChannelIndex as
        // soon as bindViews attaches it, and setupExoPlayer compares against currentUrl.
        loadIntentData()
        bindViews()
        setupExoPlayer()
        updateClock()
        // The clock is filled once immediately and then refreshed by clockRunnable.
        handler.postDelayed(clockRunnable, 30_000)
    }

    private fun loadIntentData() {
        currentUrl      = intent.getStringExtra("url")          ?: ""
        currentChannelId = intent.getStringExtra("channelId")   ?: ""
        // Defaults to 0, so without this extra the first channel counts as current.
        currentChannelIndex = intent.getIntExtra("channelIndex", 0)

        val gson = Gson()

        // Recibir canales y EPG para la mini-guía
        val channelsJson = intent.getStringExtra("channelsJson") ?: "[]"
        val epgJson      = intent.getStringExtra("epgJson")      ?: "{}"

        // Missing extras fall back to "[]" and "{}", which gives an empty guide and no EPG text;
        // the elvis operators cover a null result from Gson.
        allChannels = gson.fromJson(channelsJson, object : TypeToken<List<Content>>() {}.type) ?: emptyList()
        epgMap      = gson.fromJson(epgJson, object : TypeToken<Map<String, Map<String, String>>>() {}.type) ?: emptyMap()
    }

    private fun hideSystemUi() {
        // Immersive sticky mode keeps the status and navigation bars hidden and lets them reappear
        // only briefly after an edge swipe.
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        )
    }

    private fun bindViews() {
        fsControls      = findViewById(R.id.fsControls)
        fsEpgProgress   = findViewById(R.id.fsEpgProgress)
        fsEpgProgram    = findViewById(R.id.fsEpgProgram)
        fsEpgTime       = findViewById(R.id.fsEpgTime)
        fsLabelSubtitles = findViewById(R.id.fsLabelSubtitles)
        miniGuideOverlay = findViewById(R.id.miniGuideOverlay)
        guideChannelList = findViewById(R.id.guideChannelList)
        guideClock      = findViewById(R.id.guideClock)
        guideDate       = findViewById(R.id.guideDate)
        fsChannelLogo   = findViewById(R.id.fsChannelLogo)

        // Botón favoritos
        findViewById<View>(R.id.fsBtnFavorite)?.setOnClickListener { toggleFavorite() }
        // Botón subtítulos
        findViewById<View>(R.id.fsBtnSubtitles)?.setOnClickListener { toggleSubtitles() }
        // Botón audio
        findViewById<View>(R.id.fsBtnAudio)?.setOnClickListener { showAudioSelector() }

        // Mini guía - RecyclerView de canales
        guideChannelList.layoutManager = LinearLayoutManager(this)
        // As an inner class the adapter reads the activity's fields directly, so a channel switch
        // needs only notifyDataSetChanged.
        guideChannelList.adapter = GuideAdapter()
        // Snap al canal seleccionado
        val snapHelper = androidx.recyclerview.widget.LinearSnapHelper()
        // LinearSnapHelper settles each scroll on a whole row instead of stopping between rows.
        snapHelper.attachToRecyclerView(guideChannelList)
    }

    private fun setupExoPlayer() {
        playerView = findViewById(R.id.fullscreenVideo)

        // Intentar usar el player existente o crear uno nuevo
        val existingPlayer = LiveTVPlayerManager.player

        // Reusing the manager's player lets a stream already running on another screen continue
        // here without loading again.
        if (existingPlayer != null) {
            exoPlayer = existingPlayer
        } else {
            // Si no existe, lo creamos
            exoPlayer = ExoPlayer.Builder(this)
                .setLoadControl(
                    DefaultLoadControl.Builder()
                        .setBufferDurationsMs(15000, 60000, 2000, 5000)
                        .build()
                )
                .build()
            // Storing the new player in LiveTVPlayerManager makes it the shared one; the load
            // control above buffers 15 to 60 seconds and starts after 2 seconds, or 5 after a
            // stall.
            LiveTVPlayerManager.player = exoPlayer
        }

        // Asignar al PlayerView
        playerView.player = exoPlayer
        // The built-in controller is off; the fsControls overlay and onKeyDown take its place.
        playerView.useController = false

        // Listener de buffering; removed at destroy, since the shared player outlives this screen
        exoPlayer!!.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // Looked up on each state change; STATE_IDLE and STATE_ENDED leave the spinner as
                // it is.
                val loading = findViewById<View>(R.id.fsLoading)
                when (state) {
                    Player.STATE_BUFFERING -> loading?.visibility = View.VISIBLE
                    Player.STATE_READY -> {
                        loading?.visibility = View.GONE
                        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    }
                }
            }
        }.also { playerListener = it })

        // Cargar la URL si nos pasaron una nueva
        // Si el player ya reproduce esa URL, no lo reseteamos para evitar cortes
        if (currentUrl.isNotEmpty() && exoPlayer!!.currentMediaItem?.localConfiguration?.uri?.toString() != currentUrl) {
            // Example: arriving with the URL the shared player already plays skips prepare, so the
            // stream carries on uninterrupted; an empty URL also leaves the player untouched.
            playUrl(currentUrl)
        }
    }

    private fun playUrl(url: String) {
        // Does nothing when no player is attached.
        val player = exoPlayer ?: return
        // setMediaItem replaces the current item, and prepare is needed before the new stream
        // starts loading.
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        player.playWhenReady = true
    }

    // ── Mini guía flotante ────────────────────────────────────────────────

    private fun showGuide() {
        // Opening the guide also closes the controls bar.
        guideVisible = true
        miniGuideOverlay.visibility = View.VISIBLE
        hideControls()

        handler.removeCallbacks(hideGuideRunnable)
        // The 7-second timeout is restarted here and on every key press in onKeyDown, so the guide
        // closes after 7 idle seconds.
        handler.postDelayed(hideGuideRunnable, 7000)

        // Centrar en canal actual
        guideChannelList.post {
            // Scrolls so the current channel sits about two rows below the top; for example, index
            // 5 scrolls to row 3, while index 0 or 1 clamps to row 0.
            val pos = maxOf(0, currentChannelIndex - 2)
            (guideChannelList.layoutManager as? LinearLayoutManager)
                ?.scrollToPositionWithOffset(pos, 0)
            // The 100 ms delay gives layout time to create the view holder; if the row is still
            // not bound, no row takes focus.
            handler.postDelayed({
                guideChannelList.findViewHolderForAdapterPosition(currentChannelIndex)
                    ?.itemView?.requestFocus()
            }, 100)
        }
    }

    /**
     * Reached from the timeout, from Back, and 1.5 seconds after a row is clicked.
     */
    private fun hideGuide() {
        guideVisible = false
        miniGuideOverlay.visibility = View.GONE
    }

    // ── Adapter para la mini-guía ─────────────────────────────────────────

    inner class GuideAdapter : RecyclerView.Adapter<GuideAdapter.GuideVH>() {

        /**
         * One row for each entry of allChannels, in the order received.
         */
        override fun getItemCount() = allChannels.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GuideVH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_guide_channel, parent, false)
            return GuideVH(v)
        }

        override fun onBindViewHolder(holder: GuideVH, position: Int) {
            val ch = allChannels[position]
            // Only the row at currentChannelIndex is drawn as active.
            holder.bind(ch, position == currentChannelIndex)
        }

        inner class GuideVH(view: View) : RecyclerView.ViewHolder(view) {
            private val logo    = view.findViewById<ImageView>(R.id.guideChannelLogo)
            private val name    = view.findViewById<TextView>(R.id.guideChannelName)
            private val program = view.findViewById<TextView>(R.id.guideProgramTitle)
            private val time    = view.findViewById<TextView>(R.id.guideProgramTime)
            private val progress = view.findViewById<View>(R.id.guideProgramProgress)

            fun bind(ch: Content, isActive: Boolean) {
                name.text = ch.title
                // The active row's name takes the fixed accent colour; every other row is white.
                name.setTextColor(if (isActive) 0xFF1CE783.toInt() else Color.WHITE)
                val epg = epgMap[ch.id]
                // Without an EPG entry the row shows "En vivo" and an empty time line.
                program.text = epg?.get("current") ?: "En vivo"
                // Example: start 20:00 and end 21:00 give "20:00 / 21:00"; an end alone gives " /
                // 21:00".
                time.text = buildString {
                    epg?.get("start")?.let { append(it) }
                    epg?.get("end")?.let { append(" / $it") }
                }
                // Gives 0 when either bound is missing, which collapses the bar to zero width.
                val pct = calculateEpgProgress(epg?.get("start"), epg?.get("end"))
                // Posted so the parent is measured when the row is bound before its first layout
                progress.post {
                    progress.layoutParams = progress.layoutParams.also {
                        // The width is that fraction of the parent's width; for example, 0.25 of a
                        // 400 px parent gives 100 px.
                        it.width = (pct * (progress.parent as View).width).toInt()
                    }
                }
                // Glide loads the logo only when a poster URL exists, fitting it inside the view
                // and showing a play icon until it arrives.
                if (!ch.poster.isNullOrEmpty()) {
                    Glide.with(itemView.context).load(ch.poster).fitCenter()
                        .placeholder(android.R.drawable.ic_media_play).into(logo)
                }

                // A focused row gets a translucent white background, which marks the D-pad
                // position.
                itemView.setOnFocusChangeListener { v, hasFocus ->
                    v.setBackgroundColor(if (hasFocus) 0x44FFFFFF else Color.TRANSPARENT)
                }

                itemView.setOnClickListener {
                    // Cambiar canal directamente
                    val stream = ch.streamLinks.firstOrNull { it.url.contains("b-cdn.net") }
                        ?: ch.streamLinks.firstOrNull()
                    // Prefers the first stream link whose URL contains the given host fragment,
                    // else the first link; a channel with no links ignores the click.
                    val newUrl = stream?.url ?: return@setOnClickListener
                    // bindingAdapterPosition is read at click time, so it gives the row's current
                    // position rather than its position when bound.
                    currentChannelIndex = bindingAdapterPosition
                    currentChannelId = ch.id
                    playUrl(newUrl)
                    // A full rebind lets the old and the new active rows swap colours.
                    notifyDataSetChanged()
                    // Refreshes an open controls bar with the new channel's EPG and logo, and
                    // restarts its 4-second timer.
                    if (controlsVisible) showControls()
                    // The guide stays up briefly so the new highlight is seen before the guide
                    // closes.
                    handler.postDelayed({ this@LiveTVFullscreenActivity.hideGuide() }, 1500)
                }
            }
        }
    }

    // ── Controles overlay ─────────────────────────────────────────────────

    private fun showControls() {
        controlsVisible = true
        fsControls.visibility = View.VISIBLE
        // The EPG is looked up by currentChannelId while the logo comes from currentChannelIndex,
        // so both must point at the same channel.
        val epg = epgMap[currentChannelId]
        val program = epg?.get("current") ?: ""
        fsEpgProgram.text = if (program.isEmpty()) "En vivo" else program
        val start = epg?.get("start") ?: ""; val end = epg?.get("end") ?: ""
        // The time line appears only when both start and end are known.
        fsEpgTime.text = if (start.isNotEmpty() && end.isNotEmpty()) "$start / $end" else ""
        val ch = allChannels.getOrNull(currentChannelIndex)
        if (ch != null) {
            // No logo loads when the index falls outside allChannels, for example when the list is
            // empty.
            Glide.with(this).load(ch.poster).fitCenter()
                .placeholder(android.R.drawable.ic_media_play).into(fsChannelLogo)
        }
        handler.removeCallbacks(hideControlsRunnable)
        // Restarts the 4-second auto-hide, so repeated presses keep the bar up.
        handler.postDelayed(hideControlsRunnable, 4000)
    }

    private fun hideControls() {
        controlsVisible = false
        fsControls.visibility = View.GONE
    }

    private fun toggleSubtitles() {
        fsLabelSubtitles.text = "Subs: N/A"
    }

    private fun showAudioSelector() {
        val player = exoPlayer ?: return
        // Reads the tracks of the current item; before any are known there are no groups and the
        // method returns.
        val groups = player.currentTracks.groups
        val audioGroups = groups.filter { it.type == C.TRACK_TYPE_AUDIO }
        // With one audio group or none there is nothing to choose, so no dialog opens.
        if (audioGroups.size <= 1) { return }

        // Each group is labelled with its first track's language in upper case, else "Pista" and a
        // 1-based number; for example, "en" becomes "EN".
        val labels = audioGroups.mapIndexed { i, g ->
            (g.getTrackFormat(0).language ?: "Pista ${i + 1}").uppercase()
        }
        // The chosen group's first track is forced through an override for the audio type,
        // replacing any earlier audio override.
        android.app.AlertDialog.Builder(this)
            .setTitle("Seleccionar Audio")
            .setItems(labels.toTypedArray()) { _, idx ->
                player.trackSelectionParameters = player.trackSelectionParameters
                    .buildUpon()
                    .setOverrideForType(
                        TrackSelectionOverride(audioGroups[idx].mediaTrackGroup, 0)
                    ).build()
            }.show()
    }

    // ── Control remoto / teclado ──────────────────────────────────────────

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // While the guide is open, any key press restarts its timeout.
        handler.removeCallbacks(hideGuideRunnable)
        if (guideVisible) handler.postDelayed(hideGuideRunnable, 7000)

        return when (keyCode) {
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> {
                // Back closes the guide first; only a second press leaves the screen.
                if (guideVisible) { hideGuide(); true }
                else { finish(); true }
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                // Returning false while the guide is open leaves the press to the focused row,
                // whose click listener switches channel.
                if (!guideVisible) { showControls(); true }
                else false
            }
            // ── Arriba/abajo: la guía se abre con abajo; dentro de ella navega el RecyclerView ──
            KeyEvent.KEYCODE_DPAD_UP -> false
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                // Down is consumed only when it opens the guide.
                if (!guideVisible) { showGuide(); true }
                else false // Dejar que RecyclerView maneje la navegación interna
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    // ── Favoritos ─────────────────────────────────────────────────────────

    private fun toggleFavorite() {
        // Favorites follow currentChannelId, so a channel switched to from the guide is the one
        // toggled.
        val id = currentChannelId.takeIf { it.isNotEmpty() } ?: return
        // Without a stored token nothing is sent and no message appears.
        val token = SessionManager(this).getToken() ?: return
        // The request runs on a plain background thread because HttpURLConnection blocks.
        Thread {
            try {
                val method = if (isFavorite) "DELETE" else "POST"
                // The base URL can be overridden with the api.base system property; the channel id
                // is the last path segment.
                val url = java.net.URL((System.getProperty("api.base") ?: "https://api.streaming.example/api") + "/content/live/favorites/$id")
                val conn = url.openConnection() as java.net.HttpURLConnection
                conn.requestMethod = method
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.setRequestProperty("Content-Type", "application/json")
                // A network failure counts as a failed request (-1)
                val responseCode = try { conn.connect(); conn.responseCode } catch (e: Exception) { e.printStackTrace(); -1 } finally { conn.disconnect() }
                // State and UI change only on a 2xx reply and on the UI thread; a failed request
                // leaves isFavorite as it was and says so.
                runOnUiThread {
                    if (responseCode in 200..299) {
                        isFavorite = !isFavorite
                        // Full opacity marks a favourite, half opacity a channel that is not.
                        findViewById<View>(R.id.fsBtnFavorite)?.alpha = if (isFavorite) 1.0f else 0.5f
                        android.widget.Toast.makeText(this,
                            if (isFavorite) "Agregado a favoritos" else "Eliminado de favoritos",
                            android.widget.Toast.LENGTH_SHORT).show()
                    } else {
                        android.widget.Toast.makeText(this, "No se pudo cambiar favoritos", android.widget.Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) { e.printStackTrace() }
        }.start()
    }

    /**
     * Both bounds and now are parsed as HH:mm on the same reference day, so only the time of day
     * counts; any parse failure gives 0.
     */
    private fun calculateEpgProgress(start: String?, end: String?): Float {
        if (start == null || end == null) return 0f
        return try {
            val sdf  = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault())
            // Hora actual reducida a HH:mm para compararla en la misma base que start/end
            val now  = sdf.parse(sdf.format(java.util.Calendar.getInstance().time)) ?: return 0f
            // Example: a 20:00 to 21:00 programme at 20:15 gives 15 of 60 minutes, so 0.25.
            val s    = sdf.parse(start) ?: return 0f
            val e    = sdf.parse(end)   ?: return 0f
            var total   = e.time - s.time
            // Example across midnight: 23:00 to 01:00 at 00:30 gives a total of −22 h and an
            // elapsed time of −22.5 h; adding a day makes them 2 h and 1.5 h, so 0.75.
            var elapsed = now.time - s.time
            // A programme that crosses midnight ends on the next day
            if (total < 0) { total += DateUtils.DAY_IN_MILLIS; if (elapsed < 0) elapsed += DateUtils.DAY_IN_MILLIS }
            (elapsed.toFloat() / total).coerceIn(0f, 1f)
        } catch (ex: Exception) { 0f }
    }

    private fun updateClock() {
        val cal = java.util.Calendar.getInstance()
        // The clock uses the device locale, while the date is always formatted with the Spanish
        // locale.
        guideClock?.text = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(cal.time)
        guideDate?.text  = java.text.SimpleDateFormat("EEE dd, MMM", java.util.Locale("es")).format(cal.time)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing null removes every pending post (clock tick, both timeouts, the focus request
        // and the delayed guide hide), so none of them runs after destroy.
        handler.removeCallbacksAndMessages(null)
        // Detaching the view stops it from rendering the shared player.
        playerView.player = null
        playerListener?.let { exoPlayer?.removeListener(it) }
        // Only the listener and the reference are dropped and release() is not called, because
        // LiveTVPlayerManager still holds the player for other screens.
        exoPlayer = null
        // No se llama a release(); el player se comparte vía LiveTVPlayerManager.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onPause() {
        super.onPause()
        // No se pausa el reproductor; solo se desconecta de la vista.
        playerView.player = null
    }

    override fun onResume() {
        super.onResume()
        // Al volver, reconectamos el reproductor existente.
        playerView.player = exoPlayer
    }
}
