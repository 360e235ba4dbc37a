/*
 * Shows an episode picker inflated into the given container, with a horizontal row of season tabs
 * above a four-column episode grid. Picking a tab records that season as active, highlights it and
 * rebuilds the grid with a new EpisodeGridAdapter. Picking an episode removes the overlay first
 * and then reports the episode together with its season. show() does nothing while the overlay is
 * already showing or when there are no seasons. hide() drops the view and adapters, so the next
 * show() builds them again.
 */
package tv.talratec.app.ui.player

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import tv.talratec.app.R
import tv.talratec.app.models.Episode
import tv.talratec.app.models.Season

class EpisodeSelectorOverlay(
    private val activity: Activity,
    private val rootContainer: ViewGroup,
    private val title: String,
    private val backdropFallback: String?,
    private val seasons: List<Season>,
    private val currentSeasonNum: Int,
    private val currentEpisodeNum: Int,
    initialSeasonNumber: Int,
    private val onEpisodeSelected: (Episode, Season) -> Unit
) {
    private var overlayView: View? = null
    private var seasonAdapter: SeasonTabAdapter? = null
    private var gridList: RecyclerView? = null
    /**
     * This starts at initialSeasonNumber and follows tab picks; hide() does not reset it, so
     * reopening the overlay returns to the last chosen season.
     */
    private var activeSeasonNumber: Int = initialSeasonNumber

    fun isVisible() = overlayView != null

    fun show() {
        if (overlayView != null || seasons.isEmpty()) return

        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_episode_selector, rootContainer, false)
        rootContainer.addView(view)
        overlayView = view

        view.findViewById<TextView>(R.id.epSelectorTitle).text = title

        val seasonTabs = view.findViewById<RecyclerView>(R.id.epSelectorSeasonTabs)
        gridList = view.findViewById<RecyclerView>(R.id.epSelectorGrid)

        seasonTabs.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        seasonAdapter = SeasonTabAdapter(seasons, activeSeasonNumber) { season ->
            activeSeasonNumber = season.number
            seasonAdapter?.setActive(season.number)
            bindGrid(season)
        }
        seasonTabs.adapter = seasonAdapter

        gridList?.layoutManager = GridLayoutManager(activity, 4)

        // If the requested season is not in the list, the first season is used and its number is
        // stored so that the tab highlight and the grid agree; for example, an initial 5 with
        // seasons 1 and 2 shows season 1.
        val seasonToShow = seasons.find { it.number == activeSeasonNumber } ?: seasons.first()
        activeSeasonNumber = seasonToShow.number
        seasonAdapter?.setActive(activeSeasonNumber)
        bindGrid(seasonToShow)

        // Scroll to and focus the active season tab once the tabs are laid out
        view.post {
            seasonTabs.post {
                // coerceAtLeast(0) keeps a missing season (-1) from reaching scrollToPosition.
                val idx = seasons.indexOfFirst { it.number == activeSeasonNumber }.coerceAtLeast(0)
                seasonTabs.scrollToPosition(idx)
                // A further post lets the scroll take effect first; if the tab still has no view
                // holder, focus is simply not moved.
                seasonTabs.post {
                    seasonTabs.findViewHolderForAdapterPosition(idx)?.itemView?.requestFocus()
                }
            }
        }
    }

    private fun bindGrid(season: Season) {
        // Only the season that holds the current playback badges a card; any other season passes
        // -1, so none of its cards is marked.
        val activeEp = if (season.number == currentSeasonNum) currentEpisodeNum else -1
        gridList?.adapter = EpisodeGridAdapter(season.episodes, activeEp, backdropFallback) { ep ->
            hide()
            onEpisodeSelected(ep, season)
        }
    }

    fun hide() {
        overlayView?.let { rootContainer.removeView(it) }
        overlayView = null
        seasonAdapter = null
        gridList = null
    }
}
