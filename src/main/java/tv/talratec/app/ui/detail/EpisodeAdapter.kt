/*
 * Shows episodes as thumbnail cards, each with a label and a short synopsis. A click passes the
 * episode to the caller's callback. When a card gains focus it shows a border, grows slightly and
 * scrolls to the start of the list. Views are inflated from item_episode_card, and listeners are
 * reset on every bind.
 */
package tv.talratec.app.ui.detail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import tv.talratec.app.R
import tv.talratec.app.models.Episode

class EpisodeAdapter(
    private val episodes: List<Episode>,
    private val onClick: (Episode) -> Unit
) : RecyclerView.Adapter<EpisodeAdapter.EpisodeViewHolder>() {

    inner class EpisodeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val thumbnail: ImageView = view.findViewById(R.id.epThumbnail)
        private val label: TextView      = view.findViewById(R.id.epLabel)
        private val seriesName: TextView = view.findViewById(R.id.epSeriesName)
        private val focusBorder: View    = view.findViewById(R.id.epFocusBorder)

        fun bind(ep: Episode, adapterPosition: Int) {
            // For example, episode 3 with a null title reads "E3 · ".
            label.text = "E${ep.episode} · ${ep.title ?: ""}"
            // Only the first 60 characters of the synopsis are shown, and a null synopsis gives an
            // empty line.
            seriesName.text = ep.synopsis?.take(60) ?: ""

            // A null or empty thumbnail sets the placeholder directly and skips Glide.
            if (!ep.thumbnail.isNullOrEmpty()) {
                Glide.with(itemView.context)
                    .load(ep.thumbnail)
                    .centerCrop()
                    .placeholder(R.drawable.placeholder_card)
                    .into(thumbnail)
            } else {
                thumbnail.setImageResource(R.drawable.placeholder_card)
            }

            itemView.isFocusable = true
            itemView.setOnClickListener { onClick(ep) }
            // bindingAdapterPosition is read when focus arrives, not at bind time, so the scroll
            // uses the card's current position; the scroll only runs when the direct parent is a
            // RecyclerView with a LinearLayoutManager.
            itemView.setOnFocusChangeListener { v, hasFocus ->
                focusBorder.visibility = if (hasFocus) View.VISIBLE else View.GONE
                v.animate().scaleX(if (hasFocus) 1.04f else 1f)
                          .scaleY(if (hasFocus) 1.04f else 1f)
                          .setDuration(100).start()
                // Desplaza el item enfocado al inicio de la lista
                if (hasFocus) {
                    (v.parent as? RecyclerView)
                        ?.let { rv -> (rv.layoutManager as? LinearLayoutManager)
                            ?.scrollToPositionWithOffset(bindingAdapterPosition, 0) }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodeViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_episode_card, parent, false)
        return EpisodeViewHolder(view)
    }

    override fun onBindViewHolder(holder: EpisodeViewHolder, position: Int) {
        // For a position outside the list, the holder is not bound and keeps whatever it showed
        // before.
        episodes.getOrNull(position)?.let { holder.bind(it, position) }
    }

    override fun getItemCount() = episodes.size
}
