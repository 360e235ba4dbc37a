/*
 * Runs the live TV screen: a searchable side list of channels, a preview player and an info panel
 * showing the current and next programme. onCreate builds the views and the shared player, then
 * loads channels from the API; the first channel starts playing and the EPG for the first 20 is
 * fetched in the background. Focusing a list row plays that channel after a 400 ms pause, and
 * pressing it hands the player over to the fullscreen activity. The player is kept in
 * LiveTVPlayerManager so the fullscreen screen can reuse it, and it is released only in onDestroy.
 * epgCache is filled by IO coroutines and read on the main thread.
 */
package tv.talratec.app.ui.livetv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import kotlinx.coroutines.launch
import tv.talratec.app.R
import tv.talratec.app.api.RetrofitClient
import tv.talratec.app.models.Content
import tv.talratec.app.models.EpgResponse
import tv.talratec.app.utils.SessionManager

class LiveTVActivity : AppCompatActivity() {

    private lateinit var liveVideo: PlayerView
    private lateinit var liveLoading: ProgressBar
    private lateinit var infoChannelLogo: ImageView
    private lateinit var infoChannelName: TextView
    private lateinit var infoChannelCategory: TextView
    private lateinit var infoProgramTitle: TextView
    private lateinit var infoProgramTime: TextView
    private lateinit var infoProgramProgress: View
    private lateinit var infoProgramDesc: TextView
    private lateinit var infoNextProgram: TextView
    internal lateinit var sidePanelList: RecyclerView
    private lateinit var sideSearch: EditText
    internal lateinit var sideChannelCount: TextView

    internal var allChannels: List<Content> = emptyList()
    /**
     * The list the adapter is showing. Search, the tabs and the favorites load each replace it.
     */
    internal var filteredChannels: List<Content> = emptyList()
    // Filled from IO threads while the main thread reads and serializes it
    private val epgCache = java.util.concurrent.ConcurrentHashMap<String, EpgResponse>()
    /**
     * Runs the focus debounce and the delayed fullscreen start on the main thread. All of its
     * pending callbacks are removed in onDestroy.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the pending play for the most recently focused row. It is replaced on every focus
     * change, so only a row that keeps focus for 400 ms starts playing.
     */
    private var focusDebounce: Runnable? = null
    internal lateinit var player: ExoPlayer
    internal var currentChannel: Content? = null
    /**
     * Cancelled at the start of each playChannel so that a launch for an earlier channel cannot
     * set its media after a newer one.
     */
    private var playJob: kotlinx.coroutines.Job? = null
    /**
     * Set just before the fullscreen activity starts and cleared in onResume. While it is set,
     * errors from the shared player raise no toast here.
     */
    private var isFullscreenActive = false
    private var showingFavorites = false
    internal var favoriteChannels: MutableList<Content> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_tv)
        // Keeps the display awake during playback. onDestroy clears the flag.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideSystemUi()
        bindViews()
        setupPlayer()
        setupSearch()
        loadChannels()
    }

    private fun hideSystemUi() {
        // Uses the legacy visibility flags. The sticky immersive mode lets a swipe show the bars
        // briefly, then hides them again.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        )
    }

    private fun bindViews() {
        liveVideo              = findViewById(R.id.liveVideo)
        liveLoading            = findViewById(R.id.liveLoading)
        infoChannelLogo        = findViewById(R.id.infoChannelLogo)
        infoChannelName        = findViewById(R.id.infoChannelName)
        infoChannelCategory    = findViewById(R.id.infoChannelCategory)
        infoProgramTitle       = findViewById(R.id.infoProgramTitle)
        infoProgramTime        = findViewById(R.id.infoProgramTime)
        infoProgramProgress    = findViewById(R.id.infoProgramProgress)
        infoProgramDesc        = findViewById(R.id.infoProgramDesc)
        infoNextProgram        = findViewById(R.id.infoNextProgram)
        sidePanelList          = findViewById(R.id.sidePanelList)
        sideSearch             = findViewById(R.id.sideSearch)
        sideChannelCount       = findViewById(R.id.sideChannelCount)

        // Tabs Todos / Favoritos
        val tabAll   = findViewById<TextView>(R.id.tabAll)
        // Both tabs are handled with safe calls, so a layout without them still binds.
        val tabFavs  = findViewById<TextView>(R.id.tabFavorites)
        tabAll?.setOnClickListener {
            showingFavorites = false
            tabAll.alpha = 1f
            tabFavs?.alpha = 0.5f
            // Shows every channel again, whatever is left in the search box.
            filteredChannels = allChannels.toMutableList()
            sideChannelCount.text = "  ${filteredChannels.size} canales"
            (sidePanelList.adapter as? ChannelAdapter)?.updateChannels(filteredChannels)
        }
        tabFavs?.setOnClickListener {
            showingFavorites = true
            tabFavs.alpha = 1f
            tabAll?.alpha = 0.5f
            // Replaces the list asynchronously once the server answers.
            loadFavorites()
        }

        // Búsqueda — solo abre teclado cuando el usuario hace click explícito
        sideSearch.showSoftInputOnFocus = false
        sideSearch.isFocusableInTouchMode = false
        sideSearch.isFocusable = false
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(sideSearch.windowToken, 0)
    }

    private fun setupPlayer() {
        // Si ya existe un player compartido, reutilizarlo — no crear uno nuevo
        if (LiveTVPlayerManager.player != null) {
            player = LiveTVPlayerManager.player!!
            liveVideo.player = player
            liveVideo.useController = false
            return
        }
        // Redirects that switch between http and https are followed. Connecting may take up to 15
        // s and each read up to 20 s.
        val dataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("VLC/3.0.18 LibVLC/3.0.18")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(20_000)
        val renderersFactory = DefaultRenderersFactory(this)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
        player = ExoPlayer.Builder(this, renderersFactory)
            .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(this, dataSourceFactory)))
            .setLoadControl(DefaultLoadControl.Builder()
                .setBufferDurationsMs(15_000, 60_000, 2_000, 5_000)
                .build())
            .build()
        // Stored before the view is attached, so later activity instances and the fullscreen
        // screen find this same player.
        LiveTVPlayerManager.player = player
        liveVideo.player = player
        liveVideo.useController = false
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // The spinner shows only while buffering. Ready, ended and idle states all hide
                // it.
                liveLoading.visibility = if (state == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
            }
            override fun onPlayerError(error: PlaybackException) {
                liveLoading.visibility = View.GONE
                if (!isFullscreenActive)
                    Toast.makeText(this@LiveTVActivity, "Canal no disponible", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun loadFavorites() {
        // Without a stored token, nothing is requested and the list stays as it is.
        val token = SessionManager(this).getToken() ?: return
        lifecycleScope.launch(kotlinx.coroutines.Dispatchers.IO) {
            try {
                // The base URL comes from a system property and falls back to the built-in
                // default.
                val conn = java.net.URL((System.getProperty("api.base") ?: "https://api.tvservice.example/api") + "/content/live/favorites")
                    .openConnection() as java.net.HttpURLConnection
                conn.setRequestProperty("Authorization", "Bearer $token")
                // The connection is closed even if reading throws. A non-2xx reply makes
                // inputStream throw, which ends up in the catch and shows the toast.
                val json = try { conn.connect(); conn.inputStream.bufferedReader().readText() } finally { conn.disconnect() }
                val arr = org.json.JSONArray(json)
                val favList = mutableListOf<Content>()
                // Each id in the reply is looked up in allChannels. Ids that are not in the loaded
                // list are dropped, the server's order is kept, and a repeated id adds the channel
                // twice.
                for (i in 0 until arr.length()) {
                    val favId = arr.getJSONObject(i).optString("id")
                    allChannels.firstOrNull { it.id == favId }?.let { favList.add(it) }
                }
                favoriteChannels = favList
                // Adapter and label changes must run on the main thread, so the coroutine switches
                // back before touching them.
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                    filteredChannels = favList
                    sideChannelCount.text = "  ${favList.size} favoritos"
                    (sidePanelList.adapter as? ChannelAdapter)?.updateChannels(favList)
                }
            } catch(e: Exception) {
                e.printStackTrace()
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                    Toast.makeText(this@LiveTVActivity, "No se pudieron cargar los favoritos", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun setupSearch() {
        // An explicit click is the only path that makes the box focusable and opens the keyboard.
        sideSearch.setOnClickListener {
            sideSearch.isFocusableInTouchMode = true
            sideSearch.isFocusable = true
            sideSearch.requestFocus()
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(sideSearch, InputMethodManager.SHOW_IMPLICIT)
        }
        sideSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Trims the query and does a case-insensitive substring match on the title. For
            // example, " news " matches "World News HD". An empty query restores the full list.
            // Typing always filters allChannels, even while favorites are shown.
            override fun afterTextChanged(s: Editable?) {
                val query = s?.toString()?.trim() ?: ""
                filteredChannels = if (query.isEmpty()) allChannels
                    else allChannels.filter { it.title.contains(query, ignoreCase = true) }
                sideChannelCount.text = "  ${filteredChannels.size} canales"
                (sidePanelList.adapter as? ChannelAdapter)?.updateChannels(filteredChannels)
            }
        })
    }

    private fun loadChannels() {
        liveLoading.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                // The bearer string is passed straight to the API call as its auth argument.
                val token = SessionManager(this@LiveTVActivity).getBearerToken()
                val response = RetrofitClient.api.getContent(token, "live", null, "tv")
                // If the request fails or the list is empty, only the spinner is hidden. The
                // adapter is never created, so search and the tabs update nothing.
                if (response.isSuccessful && !response.body().isNullOrEmpty()) {
                    allChannels = response.body()!!
                    filteredChannels = allChannels
                    setupChannelList()
                    // The spinner shown above is hidden by the player listener once the stream
                    // leaves buffering.
                    allChannels.firstOrNull()?.let { playChannel(it) }
                    // Enfocar el panel de canales para navegación con D-pad, NO el teclado
                    sideSearch.showSoftInputOnFocus = false
                    sideSearch.clearFocus()
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(sideSearch.windowToken, 0)
                    // Posted so that the RecyclerView has laid out its first row. Before layout,
                    // the view holder for position 0 would be null and no row would get focus.
                    sidePanelList.post {
                        sidePanelList.findViewHolderForAdapterPosition(0)
                            ?.itemView?.requestFocus()
                    }

                } else {
                    liveLoading.visibility = View.GONE
                }
            } catch (e: Exception) {
                liveLoading.visibility = View.GONE
            }
        }
    }

    private fun setupChannelList() {
        sideChannelCount.text = "  ${filteredChannels.size} canales"
        sidePanelList.layoutManager = LinearLayoutManager(this)
        // The adapter receives its own mutable copy. Later changes reach it only through
        // updateChannels.
        sidePanelList.adapter = ChannelAdapter(
            channels        = filteredChannels.toMutableList(),
            onFocus         = { ch ->
                focusDebounce?.let { handler.removeCallbacks(it) }
                // The channel already playing is not restarted
                focusDebounce = Runnable { if (ch.id != currentChannel?.id) playChannel(ch) }
                handler.postDelayed(focusDebounce!!, 400)
            },
            onEnterFullscreen = { ch ->
                focusDebounce?.let { handler.removeCallbacks(it) }
                playChannel(ch)
                handler.postDelayed({ goFullscreen() }, 150)
            }
        )
        // Only the first 20 channels are prefetched. Any other channel's EPG is fetched when it is
        // played.
        filteredChannels.take(20).forEach { preloadEpg(it) }
    }

    private fun preloadEpg(channel: Content) {
        // Each channel is fetched once at most after a response is cached. Failed fetches leave no
        // entry, so they are retried on the next play.
        if (epgCache.containsKey(channel.id)) return
        val streamId = channel.id.takeIf { it.isNotEmpty() } ?: return
        lifecycleScope.launch(kotlinx.coroutines.Dispatchers.IO) {
            try {
                val conn = java.net.URL((System.getProperty("api.base") ?: "https://api.tvservice.example/api") + "/content/iptv/epg/$streamId")
                    .openConnection() as java.net.HttpURLConnection
                // The 8 s connect and read limits stop a slow EPG server from holding an IO thread
                // for long.
                conn.connectTimeout = 8000; conn.readTimeout = 8000
                val json = try { conn.inputStream.bufferedReader().readText() } finally { conn.disconnect() }
                // Gson returns null for an empty body, and in that case nothing is cached.
                val epg = com.google.gson.Gson().fromJson(json, EpgResponse::class.java)
                if (epg != null) {
                    epgCache[channel.id] = epg
                    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                        // The info panel is refreshed only if this channel is still the current
                        // one. Without this check, a late reply could overwrite the panel for
                        // another channel.
                        if (channel.id == currentChannel?.id) updateInfoPanel(channel, epg)
                    }
                }
            } catch (e: Exception) { /* silent */ }
        }
    }

    internal fun updateInfoPanel(channel: Content, epg: EpgResponse?) {
        infoChannelName.text = channel.title
        // Null parts are skipped. "ES" and "News" give "ES • News", and if both are null the text
        // is empty.
        infoChannelCategory.text = listOfNotNull(channel.iptv_country, channel.genre).joinToString(" • ")
        if (!channel.poster.isNullOrEmpty()) {
            Glide.with(this).load(channel.poster).fitCenter().into(infoChannelLogo)
        } else {
            // Clearing the view stops the previous channel's logo from staying on screen.
            Glide.with(this).clear(infoChannelLogo)
        }
        val now = epg?.current; val next = epg?.next
        // Without EPG data the title reads "En vivo" and the time, description and next-programme
        // fields are blank.
        infoProgramTitle.text = now?.title ?: "En vivo"
        infoProgramTime.text  = if (now != null) "${now.startTime} – ${now.endTime}" else ""
        infoProgramDesc.text  = now?.description ?: ""
        infoNextProgram.text  = if (next != null) "${next.title} · ${next.startTime}" else ""
        // Posted so that the parent has been measured. The bar width is the parent width times the
        // programme progress taken as a fraction: with a 400 px parent and progress 0.25, the bar
        // is 100 px. While the parent still has zero width, the bar is left as it is.
        infoProgramProgress.post {
            val pw = (infoProgramProgress.parent as? View)?.width ?: 0
            if (pw > 0) infoProgramProgress.layoutParams = infoProgramProgress.layoutParams.also { it.width = (pw * (now?.progress ?: 0.0)).toInt() }
        }
    }

    private fun playChannel(channel: Content) {
        // Assigned before the stream check. A channel with no links becomes current but neither
        // updates the panel nor plays.
        currentChannel = channel
        // Preferir la URL de b-cdn.net si existe, si no la primera disponible
        val cdnUrl = channel.streamLinks.firstOrNull { it.url.contains("b-cdn.net") }?.url
        val streamUrl = cdnUrl ?: channel.streamLinks.firstOrNull()?.url ?: return
        // Shows the cached EPG at once, then preloadEpg fetches it if missing and refreshes the
        // panel when it arrives.
        updateInfoPanel(channel, epgCache[channel.id])
        preloadEpg(channel)
        playJob?.cancel()
        playJob = lifecycleScope.launch {
            try {
                // Los streams de ese host se reproducen como MPEG-TS; el resto como HLS
                val mimeType = if (streamUrl.contains("203.0.113.51")) "video/mp2t" else "application/x-mpegURL"
                // Stopping and clearing first ensures the previous stream stops before the new
                // item is prepared.
                player.stop(); player.clearMediaItems()
                player.setMediaItem(MediaItem.Builder().setUri(streamUrl).setMimeType(mimeType).build())
                player.prepare(); player.play()
            } catch (e: Exception) { /* silent */ }
        }
    }

    fun goFullscreen() {
        val channel = currentChannel ?: return
        // Uses the same link choice as playChannel, so the fullscreen screen receives the URL that
        // is already playing.
        val cdnUrl = channel.streamLinks.firstOrNull { it.url.contains("b-cdn.net") }?.url
        val streamUrl = cdnUrl ?: channel.streamLinks.firstOrNull()?.url ?: return
        // Detach view but KEEP player alive for reuse in fullscreen
        liveVideo.player = null
        handler.postDelayed({
            val epg = epgCache[channel.id]?.current
            isFullscreenActive = true
            startActivity(Intent(this@LiveTVActivity, LiveTVFullscreenActivity::class.java).apply {
                putExtra("url", streamUrl); putExtra("title", channel.title)
                putExtra("logo", channel.poster ?: ""); putExtra("epgTitle", epg?.title ?: "")
                // The index is -1 if the channel is no longer in allChannels.
                val idx = allChannels.indexOfFirst { it.id == channel.id }
                putExtra("channelIndex", idx)
                // The whole channel list is passed so the fullscreen screen can change channels.
                // The EPG cache is reduced to the current programme's title, start and end for
                // each channel id.
                putExtra("channelsJson", com.google.gson.Gson().toJson(allChannels))
                // Serializar EPG cache como mapa simple (title, start, end)
                val epgSimple = com.google.gson.Gson().toJson(
                    epgCache.mapValues { (_, v) ->
                        mapOf("current" to v.current?.title,
                              "start"   to v.current?.startTime,
                              "end"     to v.current?.endTime)
                    }
                )
                putExtra("epgJson", epgSimple)
                // The time and progress extras come from the current programme; without EPG they
                // are an empty string and 0.0.
                putExtra("epgTime",     if (epg != null) "${epg.startTime} – ${epg.endTime}" else "")
                putExtra("epgProgress", epg?.progress ?: 0.0)
                putExtra("channelId",   channel.id)
            })
        }, 150)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                // Back always closes the screen on key down and consumes the event. Every other
                // key gets default handling.
                KeyEvent.KEYCODE_BACK -> { finish(); return true }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onPause() {
        super.onPause()
        // Player stays alive for fullscreen reuse — release only when truly destroyed
    }

    override fun onResume() {
        // Cleared here, before the player is reattached, so that errors raise toasts again once
        // this screen is back in front.
        isFullscreenActive = false
        super.onResume()
        liveVideo.player = player
        // Resumes the shared player if the fullscreen screen left it paused.
        if (!player.isPlaying) player.play()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing null removes every pending callback, including a fullscreen start that has not
        // run yet.
        focusDebounce?.let { handler.removeCallbacks(it) }; handler.removeCallbacksAndMessages(null)
        liveVideo.player = null   // desconectar view antes de matar player
        // The view is detached on the line above, before the shared player is released.
        LiveTVPlayerManager.release()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
