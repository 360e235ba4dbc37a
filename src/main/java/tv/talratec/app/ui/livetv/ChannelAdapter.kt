package tv.talratec.app.ui.livetv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import tv.talratec.app.R
import tv.talratec.app.models.Content

/**
 * Channel rows of the side panel: focusing a row calls [onFocus] and clicking it calls
 * [onEnterFullscreen].
 */
class ChannelAdapter(
    private val channels: MutableList<Content>,
    private val onFocus: (Content) -> Unit,
    private val onEnterFullscreen: (Content) -> Unit
) : RecyclerView.Adapter<ChannelAdapter.ChannelVH>() {

    /** Replaces the shown channels, e.g. after a search or when switching to favorites. */
    fun updateChannels(list: List<Content>) {
        // The list's contents are copied into channels, so the argument must not be that same
        // list: clearing first would leave the adapter empty.
        channels.clear()
        channels.addAll(list)
        // The whole list is rebound, since any row may have changed.
        notifyDataSetChanged()
    }

    override fun getItemCount() = channels.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelVH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false)
        return ChannelVH(v)
    }

    override fun onBindViewHolder(holder: ChannelVH, position: Int) {
        holder.bind(channels[position])
    }

    inner class ChannelVH(view: View) : RecyclerView.ViewHolder(view) {
        private val logo  = view.findViewById<ImageView>(R.id.itemChannelLogo)
        private val name  = view.findViewById<TextView>(R.id.itemChannelName)
        private val genre = view.findViewById<TextView>(R.id.itemChannelGenre)

        fun bind(ch: Content) {
            name.text = ch.title
            // A null genre writes "", so a recycled row never keeps an earlier channel's genre.
            genre.text = ch.genre ?: ""
            // Loading null clears a recycled row's logo back to the placeholder.
            Glide.with(itemView).load(ch.poster).fitCenter()
                .placeholder(R.drawable.bg_channel_logo).into(logo)
            // Only gaining focus reports the channel; losing focus reports nothing.
            itemView.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) onFocus(ch) }
            itemView.setOnClickListener { onEnterFullscreen(ch) }
        }
    }
}
