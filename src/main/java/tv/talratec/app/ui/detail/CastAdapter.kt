/*
 * Lists cast members as round photos with their names and passes clicks to the caller's callback,
 * which does nothing by default. Items are inflated from item_cast. Each bind sets new listeners,
 * so a recycled row always acts on the member it currently shows.
 */
package tv.talratec.app.ui.detail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import tv.talratec.app.R
import tv.talratec.app.models.CastMember

class CastAdapter(
    private val cast: List<CastMember>,
    private val onActorClick: (CastMember) -> Unit = {}
) : RecyclerView.Adapter<CastAdapter.CastViewHolder>() {

    inner class CastViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val photo: ImageView = view.findViewById(R.id.castPhoto)
        private val name: TextView = view.findViewById(R.id.castName)

        fun bind(m: CastMember) {
            name.text = m.name
            // The avatar drawable is shown while the photo loads, and circleCrop makes the photo
            // round.
            Glide.with(itemView.context)
                .load(m.photo)
                .circleCrop()
                .placeholder(R.drawable.avatar)
                .into(photo)
            itemView.isFocusable = true
            // This listener replaces the one from the row's earlier bind, so the click reports the
            // member currently shown.
            itemView.setOnClickListener {
                onActorClick(m)
            }
            // A focused item grows to 1.1 over 120 ms and returns to 1.0 when focus leaves.
            itemView.setOnFocusChangeListener { v, hasFocus ->
                val scale = if (hasFocus) 1.1f else 1.0f
                v.animate().scaleX(scale).scaleY(scale).setDuration(120).start()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CastViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_cast, parent, false)
        return CastViewHolder(view)
    }

    override fun onBindViewHolder(holder: CastViewHolder, position: Int) {
        holder.bind(cast[position])
    }

    override fun getItemCount() = cast.size
}
