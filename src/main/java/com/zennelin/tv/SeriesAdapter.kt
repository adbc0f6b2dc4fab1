/*
 * Builds card views in code and binds Series rows into them, showing a title, an optional
 * subtitle, an optional progress bar, a rank badge and artwork. Rows start as a copy of the
 * constructor list and grow only through appendRows, which reports an insertion at the end. Each
 * bind sends clicks to selected and focus gains to focused, and scales the focused card up.
 * onViewRecycled clears the artwork, listeners, scale and texts, so a reused holder starts blank.
 * Stable ids come from numeric ids, or from the string hash when the id is not numeric.
 */
package com.zennelin.tv

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class SeriesAdapter(
    initialRows: List<Series>,
    private val artwork: ArtworkLoader,
    private val selected: (Series) -> Unit,
    private val focused: (Series) -> Unit,
    private val subtitle: (Series) -> String = { it.badge },
    private val progress: (Series) -> Float? = { null },
    private val isRank: Boolean = false,
) : RecyclerView.Adapter<SeriesAdapter.Holder>() {
    // Keeps references to the views built in onCreateViewHolder, so binding never has to search
    // the tree for them.
    class Holder(
        val card: LinearLayout,
        val imageContainer: FrameLayout,
        val image: ImageView,
        val rankBadge: TextView,
        val title: TextView,
        val badge: TextView,
        val progress: ProgressBar,
    ) : RecyclerView.ViewHolder(card) {
        // Gradient backgrounds for ranks one to three, the last entry serves every lower rank.
        private val rankRadius = TvUi.dimen(card.context, R.dimen.series_rank_badge_radius).toFloat()
        /**
         * Each holder builds its own four drawables, and bind picks one by position clamped to 3.
         * For example, position 7 gets the fourth drawable.
         */
        val rankBackgrounds = arrayOf(
            intArrayOf(0xFFFFD700.toInt(), 0xFFF59E0B.toInt()),
            intArrayOf(0xFFE2E8F0.toInt(), 0xFF94A3B8.toInt()),
            intArrayOf(0xFFF97316.toInt(), 0xFFEA580C.toInt()),
            intArrayOf(0xCC1E293B.toInt(), 0xAA0F172A.toInt()),
        ).map { colors ->
            GradientDrawable(GradientDrawable.Orientation.TL_BR, colors).apply {
                cornerRadius = rankRadius
            }
        }
    }

    // This is a private copy, so appends never change the caller's list.
    private val rows = initialRows.toMutableList()
    init {
        // Stable ids rely on getItemId returning the same value for a row every time it is bound.
        setHasStableIds(true)
    }
    // Returns the live list typed as read-only, so it reflects later appends.
    val currentRows: List<Series>
        get() = rows

    // A numeric id is used directly, so "42" becomes 42. Any other id falls back to its
    // String.hashCode widened to Long.
    override fun getItemId(position: Int): Long =
        rows[position].id.toLongOrNull() ?: rows[position].id.hashCode().toLong()

    override fun getItemCount(): Int = rows.size
    // viewType is ignored, so every card has the same tree: a column holding an image frame (image
    // plus rank badge overlay), a title, a subtitle and a progress bar.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val context = parent.context
        val margin = TvUi.dimen(context, R.dimen.series_card_margin)
        val container = TvUi.column(context).apply {
            // Cards must take focus and clicks for the listeners set in onBindViewHolder to fire.
            isFocusable = true
            isClickable = true
            background = TvUi.focusBackground(12f)
            setPadding(margin, margin, margin, margin)
            layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                setMargins(margin, margin, margin, margin)
            }
        }
        val imageBox = FrameLayout(context).apply {
            background = GradientDrawable().apply {
                setColor(0xFF1E293B.toInt())
                cornerRadius = margin.toFloat()
            }
        }
        val img = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        imageBox.addView(img, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val rankBadge = TextView(context).apply {
            textSize = 11f
            setTextColor(Color.WHITE)
            setTypeface(this.typeface, Typeface.BOLD)
            val px = TvUi.dimen(context, R.dimen.seek_hud_delta_pad_h)
            val py = TvUi.dimen(context, R.dimen.seek_hud_delta_pad_v)
            setPadding(px, py, px, py)
            // The badge starts hidden and is only shown when bind decides the row is ranked.
            visibility = View.GONE
        }
        imageBox.addView(
            rankBadge,
            FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.START),
        )
        container.addView(imageBox, LinearLayout.LayoutParams(MATCH_PARENT, TvUi.dimen(context, R.dimen.series_card_image_height)))
        val title = TextView(context).apply {
            textSize = 14f
            setTextColor(Color.WHITE)
            // Forcing exactly two lines gives every card the same title height, whatever the
            // title's length.
            maxLines = 2
            minLines = 2
            setPadding(
                TvUi.dimen(context, R.dimen.series_card_title_pad_h),
                TvUi.dimen(context, R.dimen.series_card_title_pad_top),
                TvUi.dimen(context, R.dimen.series_card_title_pad_h),
                TvUi.dimen(context, R.dimen.series_card_title_pad_bottom),
            )
            setTypeface(this.typeface, Typeface.BOLD)
        }
        val badge = TextView(context).apply {
            textSize = 12f
            setTextColor(TvUi.AMBER)
            setPadding(
                TvUi.dimen(context, R.dimen.series_card_badge_pad_h),
                0,
                TvUi.dimen(context, R.dimen.series_card_badge_pad_h),
                TvUi.dimen(context, R.dimen.series_card_badge_pad_bottom),
            )
        }
        container.addView(title)
        container.addView(badge)
        val progress = ProgressBar(
            context,
            null,
            android.R.attr.progressBarStyleHorizontal,
        ).apply {
            // A scale of 1000 lets bind map a 0..1 fraction to thousandths.
            max = 1000
            progressTintList = ColorStateList.valueOf(TvUi.RED)
            progressBackgroundTintList = ColorStateList.valueOf(0x44FFFFFF)
            visibility = View.GONE
        }
        container.addView(
            progress,
            LinearLayout.LayoutParams(
                MATCH_PARENT,
                TvUi.dimen(context, R.dimen.series_card_progress_height),
            ).apply { topMargin = TvUi.dimen(context, R.dimen.series_card_progress_margin_top) },
        )
        return Holder(container, imageBox, img, rankBadge, title, badge, progress)
    }

    fun appendRows(newRows: List<Series>) {
        // An empty list returns early, so no zero-size insertion is reported.
        if (newRows.isEmpty()) return
        // The size before adding is where the new rows begin. For example, 10 rows plus 5 new ones
        // are reported as inserted at 10 with count 5.
        val start = rows.size
        rows.addAll(newRows)
        notifyItemRangeInserted(start, newRows.size)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val s = rows[position]
        holder.title.text = s.title
        // The subtitle defaults to the badge. A blank result hides the badge view, and the view is
        // reset on recycle.
        val custom = subtitle(s)
        if (custom.isNotBlank()) {
            holder.badge.visibility = View.VISIBLE
            holder.badge.text = custom
        } else {
            holder.badge.visibility = View.GONE
        }
        // Accessibility text joins title and subtitle with a full-width comma when the subtitle is
        // not blank.
        holder.card.contentDescription = if (custom.isNotBlank()) "${s.title}，$custom" else s.title
        val p = progress(s)
        holder.progress.visibility = if (p == null) View.GONE else View.VISIBLE
        // The fraction is clamped to 0..1 and scaled: 0.25 gives 250 and 1.3 gives 1000. A null
        // fraction gives 0 and the bar is hidden.
        holder.progress.progress = ((p ?: 0f).coerceIn(0f, 1f) * 1000).toInt()
        // A rank shows either for every row of a rank adapter or for rows whose badge contains 榜.
        // The label counts from 1, so position 0 reads "Top 1".
        val shouldShowRank = isRank || s.badge.contains("榜")
        if (shouldShowRank) {
            holder.rankBadge.visibility = View.VISIBLE
            holder.rankBadge.text = "Top ${position + 1}"
            holder.rankBadge.background =
                holder.rankBackgrounds[position.coerceAtMost(3)]
        } else {
            holder.rankBadge.visibility = View.GONE
        }
        // Listeners are replaced on every bind so they capture this row, not a row the holder
        // showed before.
        holder.card.setOnClickListener { selected(s) }
        holder.card.setOnFocusChangeListener { _, focusedNow ->
            if (focusedNow) {
                focused(s)
                // The card grows by 4% while focused and returns to normal size on focus loss.
                holder.card.scaleX = 1.04f
                holder.card.scaleY = 1.04f
            } else {
                holder.card.scaleX = 1f
                holder.card.scaleY = 1f
            }
        }
        // Artwork is loaded on every bind and released in onViewRecycled.
        artwork.load(s.cover, holder.image)
    }

    override fun onViewRecycled(holder: Holder) {
        // Clearing the image first stops a pending load from landing on the holder's next row.
        artwork.clear(holder.image)
        holder.card.setOnClickListener(null)
        holder.card.setOnFocusChangeListener(null)
        // Release recycled focus transform and description before the view can be reused.
        holder.card.scaleX = 1f
        holder.card.scaleY = 1f
        holder.card.contentDescription = null
        holder.title.text = ""
        holder.badge.text = ""
        holder.badge.visibility = View.GONE
        holder.rankBadge.text = ""
        holder.rankBadge.visibility = View.GONE
        holder.progress.progress = 0
        holder.progress.visibility = View.GONE
        // The superclass call comes only after every field is reset to its hidden, empty state.
        super.onViewRecycled(holder)
    }
}
