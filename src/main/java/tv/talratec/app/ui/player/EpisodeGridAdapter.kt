/*
 * Binds a season's episodes into grid cards, each showing "episode - title", a synopsis or
 * description, and a thumbnail loaded with Glide. The card whose episode number matches the active
 * one shows a playing badge. Cards for episodes with no stream links are dimmed, disabled and
 * ignore clicks. Every other click passes its episode to the caller's callback.
 */
package tv.talratec.app.ui.player

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import tv.talratec.app.R
import tv.talratec.app.models.Episode

class EpisodeGridAdapter(
    private val episodes: List<Episode>,
    private val activeEpisodeNum: Int,
    private val backdropFallback: String?,
    private val onClick: (Episode) -> Unit
) : RecyclerView.Adapter<EpisodeGridAdapter.VH>() {

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val thumb: ImageView = view.findViewById(R.id.epCardThumb)
        val title: TextView = view.findViewById(R.id.epCardTitle)
        val desc: TextView = view.findViewById(R.id.epCardDesc)
        val playingBadge: TextView = view.findViewById(R.id.epCardPlayingBadge)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_episode_grid_card, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val ep = episodes[position]
        // A non-positive activeEpisodeNum, such as -1, marks no card, and an episode string that
        // is not an integer never matches; active 3 badges episode "3" but not "3a".
        val isPlaying = activeEpisodeNum > 0 && (ep.episode.toIntOrNull() == activeEpisodeNum)
        val isDisabled = ep.streamLinks.isEmpty()

        holder.title.text = "${ep.episode} - ${ep.title}"
        // The synopsis is used first, then desc, and an empty string last so that a recycled card
        // does not keep the previous episode's text.
        holder.desc.text = ep.synopsis ?: ep.desc ?: ""
        holder.playingBadge.visibility = if (isPlaying) View.VISIBLE else View.GONE

        // Alpha and the enabled state are set on every bind, because holders are recycled and a
        // reused card would otherwise keep its earlier dimmed state.
        holder.itemView.alpha = if (isDisabled) 0.4f else 1.0f
        holder.itemView.isEnabled = !isDisabled

        // A null episode thumbnail falls back to the series backdrop; if both are null or empty,
        // the recycled ImageView's earlier image or pending load is cleared.
        val thumbUrl = ep.thumbnail ?: backdropFallback
        if (!thumbUrl.isNullOrEmpty()) {
            Glide.with(holder.itemView.context).load(thumbUrl).centerCrop().into(holder.thumb)
        } else {
            Glide.with(holder.itemView.context).clear(holder.thumb)
        }

        holder.itemView.setOnClickListener {
            // The guard keeps a card with no stream links from reporting a click, however the
            // click reaches it.
            if (!isDisabled) {
                onClick(ep)
            }
        }
    }

    override fun getItemCount(): Int = episodes.size
}
