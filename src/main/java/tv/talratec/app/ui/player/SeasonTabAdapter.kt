/*
 * Renders a row of season tabs as TextViews and reports taps through onSelect. The one highlighted
 * tab is the season whose number equals the tracked active number. That number starts from the
 * constructor value and changes only through setActive, which rebinds every tab.
 */
package tv.talratec.app.ui.player

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import tv.talratec.app.R
import tv.talratec.app.models.Season

class SeasonTabAdapter(
    private val seasons: List<Season>,
    initialActive: Int,
    private val onSelect: (Season) -> Unit
) : RecyclerView.Adapter<SeasonTabAdapter.VH>() {

    /**
     * Compared against Season.number, not the adapter position, so it stays correct whatever order
     * the list is in.
     */
    private var activeNumber = initialActive

    fun setActive(number: Int) {
        activeNumber = number
        // Rebinds every tab because both the old and the new active tab need their backgrounds
        // swapped.
        notifyDataSetChanged()
    }

    class VH(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_season_tab, parent, false) as TextView
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val season = seasons[position]
        val isActive = season.number == activeNumber

        // Seasons with an empty name fall back to a numbered label, e.g. number 2 shows "Temporada
        // 2". A name made only of spaces is not empty and is shown as is.
        holder.text.text = season.name.ifEmpty { "Temporada ${season.number}" }

        // Active tab gets its own background; others use the focus selector
        holder.text.setBackgroundResource(
            if (isActive) R.drawable.season_tab_bg_active
            else R.drawable.season_tab_focus_selector
        )

        // Tapping does not move the highlight; the caller has to call setActive for that.
        holder.text.setOnClickListener { onSelect(season) }

        holder.text.setOnFocusChangeListener { _, _ ->
            // Intentionally empty
        }
    }

    override fun getItemCount() = seasons.size
}
