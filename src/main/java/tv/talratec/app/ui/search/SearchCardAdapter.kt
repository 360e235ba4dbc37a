/*
 * Shows a fixed list of Content items as focusable poster cards. onCreateViewHolder inflates one
 * card layout per holder, onBindViewHolder passes the item at each position to ViewHolder.bind,
 * and a click hands that item to onClick.
 */
package tv.talratec.app.ui.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import tv.talratec.app.R
import tv.talratec.app.models.Content

class SearchCardAdapter(
    private val items: List<Content>,
    private val onClick: (Content) -> Unit
) : RecyclerView.Adapter<SearchCardAdapter.ViewHolder>() {

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val poster: ImageView = view.findViewById(R.id.searchCardPoster)
        private val title: TextView = view.findViewById(R.id.searchCardTitle)
        private val focusBorder: View = view.findViewById(R.id.searchCardFocus)

        fun bind(content: Content) {
            title.text = content.title
            // The poster is used when present, otherwise the backdrop, and the gallery icon shows
            // until the image loads.
            Glide.with(itemView.context)
                .load(content.poster ?: content.backdrop)
                .centerCrop()
                .placeholder(android.R.drawable.ic_menu_gallery)
                .into(poster)

            // Focus must also work in touch mode so the focus listener below reacts to remote
            // navigation.
            itemView.isFocusable = true
            itemView.isFocusableInTouchMode = true
            itemView.setOnClickListener { onClick(content) }
            // Listeners are set again on each bind, so a recycled holder always reports its
            // current content. Gaining focus grows the card by 8% and lifts it 8 units over 150
            // ms, and losing focus undoes both.
            itemView.setOnFocusChangeListener { _, hasFocus ->
                focusBorder.visibility = if (hasFocus) View.VISIBLE else View.GONE
                itemView.animate()
                    .scaleX(if (hasFocus) 1.08f else 1.0f)
                    .scaleY(if (hasFocus) 1.08f else 1.0f)
                    .translationZ(if (hasFocus) 8f else 0f)
                    .setDuration(150)
                    .start()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_search_card, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(items[position])
    override fun getItemCount() = items.size
}
