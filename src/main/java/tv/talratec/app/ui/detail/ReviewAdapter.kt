package tv.talratec.app.ui.detail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import tv.talratec.app.R
import tv.talratec.app.models.Review

/**
 * Shows one item_review card per review, in list order. The name is the first of name, user_name
 * and username that is set; the rating is drawn as five stars, filled up to the whole part.
 */
class ReviewAdapter(
    private val reviews: List<Review>
) : RecyclerView.Adapter<ReviewAdapter.ReviewViewHolder>() {

    inner class ReviewViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val avatar: ImageView = view.findViewById(R.id.reviewAvatar)
        private val username: TextView = view.findViewById(R.id.reviewUsername)
        private val stars: TextView = view.findViewById(R.id.reviewStars)
        private val date: TextView = view.findViewById(R.id.reviewDate)
        private val text: TextView = view.findViewById(R.id.reviewText)

        fun bind(r: Review) {
            // An empty string counts as unset, so an empty name falls through to user_name; when
            // none of the three is set the line is blank.
            username.text = listOf(r.name, r.user_name, r.username).firstOrNull { !it.isNullOrEmpty() } ?: ""
            // rating.toInt() drops the fraction, so 3.7 fills three stars; values outside 0..5 are
            // clamped, so 7 fills five and a negative rating fills none.
            val filled = r.rating.toInt().coerceIn(0, 5)
            // Always five characters in total; for example, 3 gives "★★★☆☆".
            stars.text = "★".repeat(filled) + "☆".repeat(5 - filled)
            // Only the date part of a timestamp such as "2024-05-01T10:00:00Z" is shown.
            date.text = r.created_at?.take(10) ?: ""
            // A null text still writes "", so a recycled card never keeps an earlier review's
            // text.
            text.text = r.text ?: ""
            Glide.with(itemView.context)
                .load(r.avatar)
                .circleCrop()
                .placeholder(R.drawable.avatar)
                .into(avatar)
            // Focusable so the D-pad can move along the row.
            itemView.isFocusable = true
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReviewViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_review, parent, false)
        return ReviewViewHolder(view)
    }

    override fun onBindViewHolder(holder: ReviewViewHolder, position: Int) {
        holder.bind(reviews[position])
    }

    override fun getItemCount() = reviews.size
}
