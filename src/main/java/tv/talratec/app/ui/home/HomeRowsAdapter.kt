/*
 * Builds a home screen of stacked rows, each holding a horizontal RecyclerView whose inner adapter
 * is chosen per row: landscape progress cards, landscape episode cards, or portrait poster cards
 * with an optional trailing browse card. Data flows from the fixed rows list through
 * RowViewHolder.bind into one of three adapter builders, which turn focus and clicks into the
 * onFocusContent, onClickContent and onBrowseMore callbacks. Focus listeners in the inner adapters
 * write the focused index into rowFocusIndex, and bind reads it back to scroll a rebound row to
 * that card. Within bind, the layout manager is set before the adapter, and the restoring scroll
 * is posted to run afterwards.
 */
package tv.talratec.app.ui.home

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import tv.talratec.app.R
import tv.talratec.app.models.Content

/**
 * HomeRowsAdapter
 *
 * Outer adapter: one row per ContentRow, each containing a horizontal
 * RecyclerView of cards.
 *
 * Focus persistence:
 *   - rowFocusIndex tracks which item index was focused per row; on row bind
 *     the row is scrolled back to it via LinearLayoutManager.scrollToPositionWithOffset.
 *   - rowScrollOffset stores the first visible item position per row whenever
 *     scrolling stops.
 */
class HomeRowsAdapter(
    private val rows: List<ContentRow>,
    private val onFocusContent: (Content) -> Unit,
    private val onClickContent: (Content) -> Unit,
    private val onBrowseMore: ((category: String?, genre: String?, filterTitle: String?) -> Unit)? = null
) : RecyclerView.Adapter<HomeRowsAdapter.RowViewHolder>() {

    // Persists last-focused item index per row index across re-binds
    private val rowFocusIndex = mutableMapOf<Int, Int>()

    // First visible item position per row index, saved when scrolling stops
    private val rowScrollOffset = mutableMapOf<Int, Int>()

    /**
     * The row layout is inflated with attachToRoot false because the RecyclerView adds the view
     * itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_content_row, parent, false)
        // A holder keeps its snap helper and scroll listener across binds, so those are created
        // lazily in bind rather than here.
        return RowViewHolder(view)
    }

    override fun onBindViewHolder(holder: RowViewHolder, position: Int) {
        // The row's adapter position is passed along as the key into rowFocusIndex and
        // rowScrollOffset, so saved state follows positions in rows, not row content.
        holder.bind(rows[position], position)
    }

    /**
     * An empty rows list shows no rows and nothing is bound.
     */
    override fun getItemCount() = rows.size

    /**
     * Declared inner so it can reach the outer callbacks and the two per-row maps.
     */
    inner class RowViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val titleText: TextView = view.findViewById(R.id.rowTitle)
        /**
         * Every inner adapter reads this list's layout manager back through a safe cast to scroll
         * its focused card into place.
         */
        val recyclerView: RecyclerView = view.findViewById(R.id.rowRecyclerView)

        // Fixed description pane — single instance
        private val descPane: LinearLayout = view.findViewById(R.id.rowDescPane)
        private val descMeta: TextView = view.findViewById(R.id.rowDescMeta)
        private val descText: TextView = view.findViewById(R.id.rowDescText)

        // LinearSnapHelper shared across re-binds (safe to recreate, but cached here)
        private var snapHelper: LinearSnapHelper? = null

        // User-interaction flag, reset on every bind
        private var userInteracted = false

        /**
         * Held so the next bind can remove it; otherwise listeners would pile up on the reused
         * RecyclerView, each writing under an old rowPosition.
         */
        private var scrollListener: RecyclerView.OnScrollListener? = null

        /**
         * Resets the title style, installs a new horizontal layout manager, picks the card
         * adapter, restores the saved focus scroll and replaces the idle listener, in that order.
         */
        fun bind(row: ContentRow, rowPosition: Int) {
            titleText.text = row.title
            titleText.setTextColor(0xFFCCCCCC.toInt())
            // 15f is the resting size; the poster-card focus listener raises it to 17f and
            // restores 15f on focus loss.
            titleText.textSize = 15f
            // Hide desc pane
            descPane.visibility = View.GONE
            userInteracted = false

            // A new layout manager per bind starts at position 0, so any earlier scroll is lost
            // and only rowFocusIndex brings the row back.
            val layoutManager = LinearLayoutManager(
                itemView.context, LinearLayoutManager.HORIZONTAL, false
            )
            recyclerView.layoutManager = layoutManager

            // Apply snapping — snaps after fling (user releases scroll)
            if (snapHelper == null) {
                snapHelper = LinearSnapHelper()
                // Attached only on the first bind because the RecyclerView belongs to the holder
                // and outlives each bind.
                snapHelper!!.attachToRecyclerView(recyclerView)
            }

            // Watch progress takes precedence over isEpisodeRow: an episode row with one item at
            // watchPct 0.3 gets the progress cards, and only the poster-card branch can show a
            // browse card.
            val rowAdapter = if (row.items.any { it.watchPct > 0.0 }) {
                buildCWAdapter(row.items, titleText, rowPosition)
            } else if (row.isEpisodeRow) {
                buildEpisodeAdapter(row.items, titleText, rowPosition)
            } else {
                buildCardAdapter(row.items, titleText, descPane, descMeta, descText, rowPosition, row.browseCategory, row.browseGenre, row.title)
            }
            // Replacing the adapter drops the previous bind's inner adapter along with its
            // selectedPosition.
            recyclerView.adapter = rowAdapter

            // Scroll back to the last focused item
            val savedFocus = rowFocusIndex[rowPosition] ?: 0
            // Index 0 needs no scroll because the new layout manager already starts there.
            if (savedFocus > 0) {
                // Posted to the view's queue so it runs after bind returns and the new adapter is
                // attached.
                recyclerView.post {
                    // Offset 0 puts the saved card at the row's start edge; with savedFocus 5,
                    // card 5 becomes the first visible one.
                    layoutManager.scrollToPositionWithOffset(savedFocus, 0)
                }
            }

            // Save the first visible item position once scrolling stops; the listener of this
            // holder's earlier bind is removed first
            scrollListener?.let { recyclerView.removeOnScrollListener(it) }
            // The listener captures this bind's layoutManager and rowPosition, which is why the
            // old one must be removed first.
            scrollListener = object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // When no card is visible this returns RecyclerView.NO_POSITION (-1), and
                        // that value is stored as is.
                        val pos = layoutManager.findFirstVisibleItemPosition()
                        // Written under the same row-position key that rowFocusIndex uses.
                        rowScrollOffset[rowPosition] = pos
                    }
                }
            }.also { recyclerView.addOnScrollListener(it) }
        }

        // ── Continue Watching adapter ─────────────────────────────────────────
        // Landscape thumbnail + progress bar at bottom + title overlay.
        // Used when any item has watchPct > 0.

        private fun buildCWAdapter(items: List<Content>, titleText: TextView, rowPosition: Int) =
            object : RecyclerView.Adapter<CWViewHolder>() {
                // Inflates the progress-card layout.
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CWViewHolder {
                    val v = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_continue_watching_card, parent, false)
                    return CWViewHolder(v)
                }

                override fun getItemCount() = items.size

                override fun onBindViewHolder(holder: CWViewHolder, position: Int) {
                    // position is always below items.size here because the count is exactly
                    // items.size.
                    val content = items[position]
                    // Prefers the landscape backdrop and falls back to the poster, the reverse of
                    // the poster-card adapter.
                    Glide.with(holder.poster.context)
                        .load(content.backdrop ?: content.poster)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop()
                        .into(holder.poster)

                    // The show title goes on the card; the episode line below adds detail.
                    holder.title.text = content.title

                    // Episode info: "S01E01 · Nombre del episodio"
                    val epLabel = content.episodeLabel ?: ""
                    // Label "S01E02", name "Pilot", title "Show" gives "S01E02 · Pilot"; an empty
                    // label or a name equal to the title leaves just the label, possibly empty.
                    val epName = content.episodeTitle ?: ""
                    holder.episodeLabel.text =
                        if (epLabel.isNotEmpty() && epName.isNotEmpty() && epName != content.title) "$epLabel · $epName"
                        else epLabel
                    // An empty line is hidden so it takes no space on the card.
                    holder.episodeLabel.visibility =
                        if (holder.episodeLabel.text.isNotEmpty()) View.VISIBLE else View.GONE

                    // Progress bar: set width as % of card width
                    val pct = content.watchPct.coerceIn(0.0, 1.0)
                    // Posted because the parent has no width before layout. With a card 300 px
                    // wide and pct 0.4, the bar becomes 120 px; at width 0 nothing changes.
                    holder.progress.post {
                        val cardW = (holder.progress.parent as? View)?.width ?: 0
                        if (cardW > 0) {
                            // The clamp keeps rounding from pushing the bar past the card edge.
                            val filledW = (cardW * pct).toInt().coerceIn(0, cardW)
                            val lp = holder.progress.layoutParams
                            lp.width = filledW
                            holder.progress.requestLayout()
                        }
                    }

                    // Focusability is set on each bind because holders are reused between
                    // positions.
                    holder.itemView.isFocusable = true
                    // Left swipe on first card returns to sidebar; a recycled holder at a later
                    // position gets the default left focus back.
                    if (position == 0) {
                        // D-pad left from the first card moves to the navInicio view outside this
                        // adapter.
                        holder.itemView.nextFocusLeftId = R.id.navInicio
                    } else {
                        holder.itemView.nextFocusLeftId = View.NO_ID
                    }
                    holder.itemView.isFocusableInTouchMode = true
                    // The click reports the content captured at this bind.
                    holder.itemView.setOnClickListener { onClickContent(content) }
                    // On focus the card grows by 8% and rises to z 10 so it draws over its
                    // neighbours; its index is recorded, the row title is highlighted and the
                    // content is reported.
                    holder.itemView.setOnFocusChangeListener { v, hasFocus ->
                        holder.focusBorder.visibility = if (hasFocus) View.VISIBLE else View.GONE
                        v.animate()
                            .scaleX(if (hasFocus) 1.08f else 1.0f)
                            .scaleY(if (hasFocus) 1.08f else 1.0f)
                            .setDuration(120).start()
                        v.z = if (hasFocus) 10f else 0f
                        if (hasFocus) {
                            // This write is what bind reads to restore the row after it is
                            // rebound.
                            rowFocusIndex[rowPosition] = position
                            titleText.setTextColor(0xFF1CE783.toInt())
                            onFocusContent(content)
                            val lm = recyclerView.layoutManager as? LinearLayoutManager
                            // Offset 0 scrolls the focused card itself to the row's start edge.
                            lm?.scrollToPositionWithOffset(position, 0)
                        } else {
                            // Restores the resting title color; the size stays as bind set it.
                            titleText.setTextColor(0xFFCCCCCC.toInt())
                        }
                    }
                }
            }

        // ── Episode adapter ───────────────────────────────────────────────────
        // Uses item_episode_card.xml: landscape thumbnail + overlays.
        // Used when row.isEpisodeRow = true.

        private fun buildEpisodeAdapter(items: List<Content>, titleText: TextView, rowPosition: Int) =
            object : RecyclerView.Adapter<EpisodeViewHolder>() {
                // Inflates the episode-card layout.
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodeViewHolder {
                    val v = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_episode_card, parent, false)
                    return EpisodeViewHolder(v)
                }

                override fun getItemCount() = items.size

                override fun onBindViewHolder(holder: EpisodeViewHolder, position: Int) {
                    // Indexed directly, since the count is items.size and there is no browse card
                    // in this row type.
                    val content = items[position]

                    // Thumbnail
                    Glide.with(holder.thumbnail.context)
                        .load(content.backdrop ?: content.poster)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop()
                        .into(holder.thumbnail)

                    // Series name
                    holder.seriesName.text = content.title

                    // Episode label: "S01E01 · Episode Title"
                    val epLabel = content.episodeLabel ?: ""
                    // Label "" and name "Pilot" builds " · Pilot", which removePrefix turns into
                    // "Pilot"; a name equal to the title shows only the label, and the view stays
                    // visible even when empty.
                    val epName = content.episodeTitle ?: ""
                    // Unlike the Continue Watching row, an empty label with a name shows the name
                    // alone here.
                    holder.episodeLabel.text =
                        if (epName.isNotEmpty() && epName != content.title) "$epLabel · $epName".removePrefix(" · ")
                        else epLabel

                    // Rating
                    val rating = content.rating
                    // A null, empty or "0" rating hides the badge; "7.5" shows "★ 7.5".
                    if (!rating.isNullOrEmpty() && rating != "0") {
                        holder.ratingText.text = "★ $rating"
                        holder.ratingText.visibility = View.VISIBLE
                    } else {
                        holder.ratingText.visibility = View.GONE
                    }

                    // Focus setup matches the progress cards, with a smaller 6% growth.
                    holder.itemView.isFocusable = true
                    // Left swipe on first card returns to sidebar
                    if (position == 0) {
                        // The first card hands left focus to navInicio; a later position gets
                        // NO_ID so a reused holder does not keep that link.
                        holder.itemView.nextFocusLeftId = R.id.navInicio
                    } else {
                        holder.itemView.nextFocusLeftId = View.NO_ID
                    }
                    holder.itemView.isFocusableInTouchMode = true
                    holder.itemView.setOnClickListener { onClickContent(content) }
                    // The same focus flow as the progress cards: border, scale, z, saved index,
                    // title highlight, callback and scroll.
                    holder.itemView.setOnFocusChangeListener { v, hasFocus ->
                        holder.focusBorder.visibility = if (hasFocus) View.VISIBLE else View.GONE
                        v.animate()
                            .scaleX(if (hasFocus) 1.06f else 1.0f)
                            .scaleY(if (hasFocus) 1.06f else 1.0f)
                            .setDuration(120).start()
                        v.z = if (hasFocus) 10f else 0f
                        if (hasFocus) {
                            // Feeds the focus restore in bind for episode rows too.
                            rowFocusIndex[rowPosition] = position
                            titleText.setTextColor(0xFF1CE783.toInt())
                            onFocusContent(content)
                            val lm = recyclerView.layoutManager as? LinearLayoutManager
                            lm?.scrollToPositionWithOffset(position, 0)
                        } else {
                            titleText.setTextColor(0xFFCCCCCC.toInt())
                        }
                    }
                }
            }

        // ── Movie / Series adapter (portrait poster cards) ────────────────────

        private fun buildCardAdapter(
            items: List<Content>,
            titleText: TextView,
            descPane: LinearLayout,
            descMeta: TextView,
            descText: TextView,
            rowPosition: Int,
            browseCategory: String? = null,
            browseGenre: String? = null,
            rowTitle: String? = ""
        ) = object : RecyclerView.Adapter<CardViewHolder>() {

            // Track which position has the "selected" visual state
            private var selectedPosition = rowFocusIndex[rowPosition] ?: 0

            // "Navegar más" is the last item when the browse callback and a category or genre are present
            private val hasBrowse = onBrowseMore != null && (browseCategory != null || browseGenre != null)

            // Inflates the poster card and overrides its width in code.
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
                val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_content_card, parent, false)
                // 120 dp in pixels, so at density 2.0 each card is 240 px wide whatever the layout
                // file says.
                val w = (120 * parent.context.resources.displayMetrics.density).toInt()
                v.layoutParams.width = w
                return CardViewHolder(v)
            }

            // The browse card is appended at the end: 10 items give a count of 11, with index 10
            // as the browse card.
            override fun getItemCount() = if (hasBrowse) items.size + 1 else items.size

            // The browse card is handled first and returns early; every other position maps
            // straight to items.
            override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
                // Last item = "Navegar más" card
                if (hasBrowse && position == items.size) {
                    // Use the system "more" icon, centered on dark card, once any poster load
                    // still pending on this recycled holder is cancelled
                    Glide.with(holder.poster.context).clear(holder.poster)
                    // The system overflow icon stands in for a poster on the browse card.
                    holder.poster.setImageResource(android.R.drawable.ic_menu_more)
                    // CENTER keeps the small icon at its own size instead of cropping it to fill
                    // the card.
                    holder.poster.scaleType = ImageView.ScaleType.CENTER
                    holder.poster.setBackgroundColor(0xFF1A1A1A.toInt())
                    holder.cardView.isFocusable = true
                    holder.cardView.isFocusableInTouchMode = true
                    // The border starts hidden and is shown only while the browse card has focus.
                    holder.focusBorder.visibility = View.GONE
                    holder.cardView.setOnFocusChangeListener { v, hasFocus ->
                        holder.focusBorder.visibility = if (hasFocus) View.VISIBLE else View.GONE
                        v.animate().scaleX(if (hasFocus) 1.1f else 1.0f).scaleY(if (hasFocus) 1.1f else 1.0f).setDuration(120).start()
                    }
                    // Passes the row's category, genre and title, so the callback knows which
                    // listing to open.
                    holder.cardView.setOnClickListener { onBrowseMore?.invoke(browseCategory, browseGenre, rowTitle) }
                    // Returning here keeps items[position] from being read one past the end.
                    return
                }

                val content = items[position]
                // Prefers the portrait poster and falls back to the backdrop.
                Glide.with(holder.poster.context)
                    .load(content.poster ?: content.backdrop)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .into(holder.poster)

                // The selected look is drawn from selectedPosition at bind time; focus animation
                // is layered on top by the listener.
                applySelectedState(holder, position == selectedPosition)

                holder.cardView.isFocusable = true
                holder.cardView.isFocusableInTouchMode = true

                // Click → deselect previous, select this one (persistent "I'm here" state)
                holder.cardView.setOnClickListener {
                    // Clicking makes this card the selected one and rebinds both the old and new
                    // positions so applySelectedState redraws each.
                    val prev = selectedPosition
                    selectedPosition = position
                    notifyItemChanged(prev)
                    notifyItemChanged(position)
                    // The callback runs after the selection changes, so the visuals update even if
                    // it navigates away.
                    onClickContent(content)
                }

                // Focus moves the selection the same way a click does, so a selected card follows
                // the D-pad.
                holder.cardView.setOnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) {
                        val prev = selectedPosition
                        selectedPosition = position
                        // Stored so a rebound row can scroll back to this card.
                        rowFocusIndex[rowPosition] = position
                        // Skips the rebind when focus returns to the card that is already
                        // selected, such as the restored index on first focus.
                        if (prev != position) {
                            notifyItemChanged(prev)
                            notifyItemChanged(position)
                        }
                        // Focus grows the card to 1.1, beyond the 1.05 drawn by
                        // applySelectedState.
                        holder.cardView.animate().scaleX(1.1f).scaleY(1.1f).setDuration(120).start()
                        holder.focusBorder.visibility = View.VISIBLE
                        holder.cardView.z = 10f

                        titleText.setTextColor(0xFF1CE783.toInt())
                        // The row title grows from 15f to 17f only while one of its poster cards
                        // has focus.
                        titleText.textSize = 17f
                        onFocusContent(content)

                        // Scroll so the card before the focused one sits at the start of the row
                        val lm = recyclerView.layoutManager as? LinearLayoutManager
                        lm?.let {
                            // Scrolls the previous card to the start edge so the focused one sits
                            // second; focusing card 4 puts card 3 first, and card 0 stays at 0.
                            val targetPos = (position - 1).coerceAtLeast(0)
                            it.scrollToPositionWithOffset(targetPos, 0)
                        }
                    } else {
                        // Focus loss returns the title to its resting color and size.
                        titleText.setTextColor(0xFFCCCCCC.toInt())
                        titleText.textSize = 15f
                        // Lost focus: reset visuals unless this card is still the selected one
                        if (position != selectedPosition) {
                             // Reached only by a card that is no longer selected; a card that
                             // loses focus to another row stays selected and keeps its enlarged
                             // look.
                             holder.cardView.animate().scaleX(1.0f).scaleY(1.0f).setDuration(120).start()
                             holder.focusBorder.visibility = View.GONE
                             holder.cardView.z = 0f
                        }
                    }
                }
            }

            // Sets values directly with no animation, so a rebind shows the final state at once.
            private fun applySelectedState(holder: CardViewHolder, isSelected: Boolean) {
                if (isSelected) {
                    // SELECTED (focused or clicked): Scale UP, Border visible, Overlay Green
                    val scale = 1.05f
                    holder.cardView.scaleX = scale
                    holder.cardView.scaleY = scale
                    holder.cardView.z = 5f
                    holder.cardView.alpha = 1.0f
                    holder.focusBorder.visibility = View.VISIBLE
                    // An alpha of 30 out of 255 is roughly a 12% tint, and SRC_ATOP limits it to
                    // the poster's opaque pixels.
                    holder.poster.setColorFilter(PorterDuffColorFilter(
                        Color.argb(30, 28, 231, 131), PorterDuff.Mode.SRC_ATOP))
                } else {
                    // NORMAL (unselected): Normal Scale (1.0), dimmed alpha, no color filter
                    val scale = 1.0f
                    holder.cardView.scaleX = scale
                    holder.cardView.scaleY = scale
                    holder.cardView.z = 0f
                    // Unselected cards are drawn at 80% opacity so the selected one stands out.
                    holder.cardView.alpha = 0.8f // Slightly dimmed
                    holder.focusBorder.visibility = View.GONE
                    // Clearing the filter keeps a reused holder from carrying the tint onto
                    // another card.
                    holder.poster.clearColorFilter()
                }
            }
        }
    }

    // ── ViewHolders ────────────────────────────────────────────────────────

    /** Portrait poster card — movies, series, browse card. */
    class CardViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The cast requires the card layout's root to be a CardView; any other root throws when
         * the holder is created.
         */
        val cardView: CardView = view as CardView
        val poster: ImageView = view.findViewById(R.id.cardPoster)
        val focusBorder: View = view.findViewById(R.id.cardFocusBorder)
    }

    /** Landscape episode card — series episodes row. */
    class EpisodeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Views come from the episode card layout and are all filled in by the episode adapter.
         */
        val thumbnail:    ImageView = view.findViewById(R.id.epThumbnail)
        val seriesName:   TextView  = view.findViewById(R.id.epSeriesName)
        val episodeLabel: TextView  = view.findViewById(R.id.epLabel)
        val ratingText:   TextView  = view.findViewById(R.id.epRating)
        val focusBorder:  View      = view.findViewById(R.id.epFocusBorder)
    }

    /** Landscape Continue Watching card — thumbnail + progress bar. */
    class CWViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val poster:       ImageView = view.findViewById(R.id.cwPoster)
        /**
         * A plain view whose width the progress-card adapter sets as a share of its parent's
         * width.
         */
        val progress:     View      = view.findViewById(R.id.cwProgress)
        val focusBorder:  View      = view.findViewById(R.id.cwFocusBorder)
        val title:        TextView  = view.findViewById(R.id.cwTitle)
        val episodeLabel: TextView  = view.findViewById(R.id.cwEpisodeLabel)
    }
}
