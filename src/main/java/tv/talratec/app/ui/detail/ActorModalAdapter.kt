/*
 * Shows a list of titles as poster cards inside a dialog. Tapping a card closes that dialog and
 * opens a new DetailActivity for the title, passing its fields as intent extras. The cards are
 * built in code as a CardView holding one ImageView, and onBindViewHolder depends on that
 * structure. A focused card is enlarged so it stands out.
 */
package tv.talratec.app.ui.detail

import android.app.AlertDialog
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import tv.talratec.app.models.Content

class ActorModalAdapter(
    private val titles: List<Content>,
    private val dialog: AlertDialog,
    private val activity: DetailActivity
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The card is 90×135 dp, converted to pixels with the screen density; at density 2.0 that
        // is 180×270 px.
        val card = androidx.cardview.widget.CardView(parent.context).apply {
            layoutParams = ViewGroup.MarginLayoutParams(
                (90 * resources.displayMetrics.density).toInt(),
                (135 * resources.displayMetrics.density).toInt()
            ).apply { setMargins(6, 6, 6, 6) }
            radius = 8f
        }
        val img = ImageView(parent.context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(0xFF1A1A1A.toInt())
        }
        // The image is the card's only child, so onBindViewHolder finds it at index 0.
        card.addView(img)
        return ActorModalViewHolder(card)
    }

    override fun getItemCount() = titles.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val content = titles[position]
        // This cast depends on the view built in onCreateViewHolder, a CardView whose first child
        // is the ImageView; any other item view would throw here.
        val img = (holder.itemView as androidx.cardview.widget.CardView).getChildAt(0) as ImageView
        // The poster is used first, and the backdrop only when the poster is null.
        com.bumptech.glide.Glide.with(img.context)
            .load(content.poster ?: content.backdrop)
            .centerCrop()
            .into(img)
        holder.itemView.isFocusable = true
        holder.itemView.setOnClickListener {
            // The dialog is closed before the new screen starts, so it is not left open behind it.
            dialog.dismiss()
            val intent = android.content.Intent(activity, DetailActivity::class.java)
            intent.putExtra("content_id", content.id)
            intent.putExtra("content_title", content.title)
            intent.putExtra("content_poster", content.poster)
            intent.putExtra("content_backdrop", content.backdrop)
            intent.putExtra("content_description", content.description)
            intent.putExtra("content_genre", content.genre)
            // A null year is sent as 0, so the extra is always an Int.
            intent.putExtra("content_year", content.year ?: 0)
            intent.putExtra("content_category", content.category)
            activity.startActivity(intent)
        }
        // On focus the card scales to 1.08 over 120 ms, and back to 1.0 when focus leaves.
        holder.itemView.setOnFocusChangeListener { v, hasFocus ->
            val scale = if (hasFocus) 1.08f else 1.0f
            v.animate().scaleX(scale).scaleY(scale).setDuration(120).start()
        }
    }
}
