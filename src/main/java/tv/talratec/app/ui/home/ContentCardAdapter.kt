/*
 * Turns a fixed list of titles into poster cards: onCreateViewHolder inflates item_content_card,
 * onBindViewHolder hands the title at that position to its holder, and bind loads the image,
 * routes clicks to onClick and enlarges the card with a border while it has focus. The list is
 * read as given and never changed here.
 */
package tv.talratec.app.ui.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import tv.talratec.app.R
import tv.talratec.app.models.Content

/**
 * Plain row of poster cards (item_content_card); a click hands the title to [onClick].
 */
class ContentCardAdapter(
    private val items: List<Content>,
    private val onClick: (Content) -> Unit
) : RecyclerView.Adapter<ContentCardAdapter.ViewHolder>() {

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val poster: ImageView = view.findViewById(R.id.cardPoster)
        private val focusBorder: View = view.findViewById(R.id.cardFocusBorder)

        /**
         * Runs for every reuse of a holder, so each view state it sets, including the content
         * description read by accessibility services, is overwritten rather than carried over.
         */
        fun bind(content: Content) {
            itemView.contentDescription = content.title
            // Poster first, backdrop as fallback; with neither, Glide gets null and shows the
            // placeholder.
            Glide.with(itemView.context)
                .load(content.poster ?: content.backdrop)
                .centerCrop()
                .placeholder(R.drawable.placeholder_card)
                .into(poster)

            itemView.setOnClickListener { onClick(content) }
            // Listeners are replaced on every bind, so a recycled holder never reports old content.
            itemView.setOnFocusChangeListener { v, hasFocus ->
                focusBorder.visibility = if (hasFocus) View.VISIBLE else View.GONE
                // Focus scales the card to 108% over 120 ms and losing focus scales it back to
                // 100%, so a card left mid-animation still ends at normal size.
                v.animate()
                    .scaleX(if (hasFocus) 1.08f else 1.0f)
                    .scaleY(if (hasFocus) 1.08f else 1.0f)
                    .setDuration(120)
                    .start()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_content_card, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(items[position])

    override fun getItemCount() = items.size
}
