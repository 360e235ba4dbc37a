/*
 * Plain holder for the card that ActorModalAdapter builds.
 */
package tv.talratec.app.ui.detail

import androidx.recyclerview.widget.RecyclerView

class ActorModalViewHolder(view: androidx.cardview.widget.CardView) : RecyclerView.ViewHolder(view)
