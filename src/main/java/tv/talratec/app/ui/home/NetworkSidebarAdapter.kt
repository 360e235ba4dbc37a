/*
 * RecyclerView adapter for a sidebar of network logos, each shown circular and enlarged with a
 * green ring while focused. onBindViewHolder hands each Network to its holder. The holder's bind
 * loads the logo with Glide or falls back to an avatar drawable. It then installs click and focus
 * listeners that capture that network. The focus listener toggles a border view, swaps the logo's
 * oval background and animates the item's scale.
 */
package tv.talratec.app.ui.home

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import tv.talratec.app.R
import tv.talratec.app.models.Network

class NetworkSidebarAdapter(
    private val networks: List<Network>,
    private val onClick: (Network) -> Unit
) : RecyclerView.Adapter<NetworkSidebarAdapter.VH>() {

    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        private val logo        : ImageView = view.findViewById(R.id.networkLogo)
        private val focusBorder : View      = view.findViewById(R.id.networkFocusBorder)

        fun bind(network: Network) {
            // The outline follows the logo's background, so while the oval focus background is set
            // the logo is clipped to that oval.
            logo.clipToOutline = true
            logo.outlineProvider = ViewOutlineProvider.BACKGROUND

            // Null or empty logos use the avatar drawable directly instead of starting a load,
            // once a load still pending on this recycled holder is cancelled.
            if (!network.logo.isNullOrEmpty()) {
                Glide.with(itemView.context)
                    .load(network.logo)
                    .circleCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.avatar)
                    .into(logo)
            } else {
                Glide.with(itemView.context).clear(logo)
                logo.setImageResource(R.drawable.avatar)
            }

            // Initial state
            itemView.isFocusable = true
            // Both listeners are replaced on every bind, so a recycled holder reports the network
            // it currently shows.
            itemView.setOnClickListener { onClick(network) }

            itemView.setOnFocusChangeListener { v, hasFocus ->

                focusBorder.visibility = if (hasFocus) View.VISIBLE else View.GONE

                // Green ring behind the logo while focused
                if (hasFocus) {
                    logo.background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(Color.parseColor("#501CE783"))
                        setStroke(3, Color.parseColor("#C81CE783"))
                    }
                } else {
                    logo.background = null
                }

                // A focused item grows to 118% over 150 ms and shrinks back to normal size when it
                // loses focus.
                v.animate()
                    .scaleX(if (hasFocus) 1.18f else 1f)
                    .scaleY(if (hasFocus) 1.18f else 1f)
                    .setDuration(150)
                    .start()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_nav_network, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(networks[position])

    override fun getItemCount() = networks.size
}
