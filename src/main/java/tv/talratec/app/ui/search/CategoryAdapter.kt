/*
 * Shows a fixed list of category labels as code-built text rows and tracks one selected row,
 * starting at the first. A click moves the selection, redraws the old and new rows, then passes
 * the item to the caller. Focus changes only restyle the row.
 */
package tv.talratec.app.ui.search

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.talratec.app.R

class CategoryAdapter(
    private val items: List<SearchActivity.CategoryItem>,
    private val onClick: (SearchActivity.CategoryItem) -> Unit
) : RecyclerView.Adapter<CategoryAdapter.ViewHolder>() {

    /**
     * Index into items of the selected row. It starts at zero even for an empty list, where no row
     * is bound.
     */
    private var selectedPos = 0

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val tv = TextView(parent.context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setPadding(24, 16, 24, 16)
            textSize = 14f
            isFocusable = true
            isFocusableInTouchMode = true
        }
        return ViewHolder(tv)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val tv = holder.itemView as TextView
        val item = items[position]
        tv.text = item.label

        updateStyle(tv, position == selectedPos, false)

        // Notifying both positions redraws only those two rows. Clicking the selected row again
        // notifies the same position twice.
        tv.setOnClickListener {
            val prev = selectedPos
            selectedPos = position
            notifyItemChanged(prev)
            notifyItemChanged(position)
            onClick(item)
        }

        tv.setOnFocusChangeListener { _, hasFocus ->
            updateStyle(tv, position == selectedPos, hasFocus)
        }
    }

    /**
     * Selection outranks focus, so a focused selected row keeps the chip look.
     */
    private fun updateStyle(tv: TextView, isSelected: Boolean, isFocused: Boolean) {
        when {
            isSelected -> {
                tv.setTextColor(Color.BLACK)
                tv.setBackgroundResource(R.drawable.chip_selected_bg)
            }
            isFocused -> {
                tv.setTextColor(0xFF1CE783.toInt())
                tv.setBackgroundResource(R.drawable.card_focus_bg)
            }
            else -> {
                tv.setTextColor(Color.LTGRAY)
                // Clearing the background removes a chip or focus drawable left on a recycled
                // view.
                tv.background = null
            }
        }
    }

    override fun getItemCount() = items.size
}
