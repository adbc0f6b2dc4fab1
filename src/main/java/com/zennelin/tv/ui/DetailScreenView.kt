/*
 * Builds a TV detail page for one series as a vertical stack: a title, a cover beside badge, tags
 * and description, three action buttons, an optional row of episode-range buttons, and a
 * scrollable grid of episode buttons. Every value shown comes from the constructor, and the click
 * listeners only invoke the callback lambdas, so selection and favorite labels are fixed for the
 * life of this instance. During construction it also picks focusTargetView.
 */
package com.zennelin.tv.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import com.zennelin.tv.ArtworkLoader
import com.zennelin.tv.Detail
import com.zennelin.tv.R
import com.zennelin.tv.TvUi

class DetailScreenView(
    context: Context,
    val detail: Detail,
    val isFavorite: Boolean,
    val activeIndex: Int,
    var episodeGroup: Int,
    var detailFocus: Int,
    artwork: ArtworkLoader,
    private val onPlayFromStart: () -> Unit,
    private val onResumePlay: () -> Unit,
    private val onToggleFavorite: () -> Unit,
    private val onGroupChanged: (Int) -> Unit,
    private val onEpisodeSelected: (episodeInGroup: Int, episodeIndex: Int) -> Unit,
) : LinearLayout(context) {

    /**
     * Assigned only in init: the episode button whose in-group position equals detailFocus, else
     * the button at activeIndex when detailFocus is negative, else the play-from-start button, so
     * it is non-null once construction ends.
     */
    var focusTargetView: View? = null

    init {
        orientation = VERTICAL
        setBackgroundColor(TvUi.BACKGROUND)
        val padding = TvUi.dimen(context, R.dimen.search_page_pad_h)
        val vPadding = TvUi.dimen(context, R.dimen.search_page_pad_v)
        setPadding(padding, vPadding, padding, vPadding)

        // Title
        addView(TvUi.title(context, detail.series.title))

        // Info row: cover + badge/tags and description
        val infoRow = TvUi.row(context)
        val coverView = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            background = GradientDrawable().apply {
                cornerRadius = TvUi.dimen(context, R.dimen.detail_cover_corner_radius).toFloat()
            }
        }
        artwork.load(detail.series.cover, coverView)
        // The cover gets a fixed width and height from resources. The description column takes the
        // remaining row width through weight 1.
        infoRow.addView(coverView, LayoutParams(TvUi.dimen(context, R.dimen.detail_cover_width), TvUi.dimen(context, R.dimen.detail_cover_height)).apply { marginEnd = TvUi.dimen(context, R.dimen.detail_cover_margin_end) })
        val descColumn = TvUi.column(context)
        descColumn.addView(TvUi.text(context, "${detail.series.badge} · ${detail.series.tags}", 14f).apply { setTextColor(TvUi.AMBER) })
        descColumn.addView(TvUi.text(context, detail.series.description, 14.5f).apply { setMaxLines(4); setTextColor(TvUi.TEXT_MUTED) })
        infoRow.addView(descColumn, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        addView(infoRow)

        // Action buttons
        val actions = TvUi.row(context).apply { setPadding(0, TvUi.dimen(context, R.dimen.detail_desc_pad_v), 0, TvUi.dimen(context, R.dimen.detail_desc_pad_v)) }
        val play = TvUi.pillButton(context, "▶ 从头播放") { onPlayFromStart() }
        actions.addView(play)
        actions.addView(TvUi.pillButton(context, "继续观看", true) { onResumePlay() })
        // The label reflects isFavorite at construction time. The click only calls
        // onToggleFavorite and does not relabel this button.
        actions.addView(TvUi.pillButton(context, if (isFavorite) "已追剧" else "追剧") { onToggleFavorite() })
        addView(actions)

        // Episode group selector, 50 episodes per group
        val groupCount = (detail.episodes.size + 49) / 50
        if (groupCount > 1) {
            val groupScroll = HorizontalScrollView(context).apply {
                isHorizontalScrollBarEnabled = false
                setPadding(0, 0, 0, TvUi.dimen(context, R.dimen.detail_group_pad_bottom))
            }
            val groupRow = TvUi.row(context)
            val minH = TvUi.dimen(context, R.dimen.detail_group_btn_min_height); val groupH = TvUi.dimen(context, R.dimen.detail_group_btn_height); val groupPadH = TvUi.dimen(context, R.dimen.detail_group_btn_pad_h); val groupPadV = TvUi.dimen(context, R.dimen.detail_group_btn_pad_v); val groupMargin = TvUi.dimen(context, R.dimen.detail_group_btn_margin_end)
            for (g in 0 until groupCount) {
                val start = g * 50 + 1
                // Clamps the last group to the episode count. With 120 episodes, g = 2 shows
                // 101—120 rather than 101—150.
                val end = minOf((g + 1) * 50, detail.episodes.size)
                val selected = g == episodeGroup
                val groupButton = Button(context).apply {
                    text = "${start}—${end} 集"
                    textSize = 13f
                    isAllCaps = false
                    setTextColor(if (selected) Color.WHITE else TvUi.TEXT_MUTED)
                    background = TvUi.pillBackground(selected, radius = 20f)
                    minHeight = minH
                    setPadding(groupPadH, groupPadV, groupPadH, groupPadV)
                    setOnClickListener { onGroupChanged(g) }
                    // The focused button grows slightly so the remote's focus position is visible.
                    // It returns to normal size when focus leaves.
                    setOnFocusChangeListener { v, hasFocus ->
                        v.scaleX = if (hasFocus) 1.05f else 1f
                        v.scaleY = if (hasFocus) 1.05f else 1f
                    }
                }
                groupRow.addView(groupButton, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, groupH).apply { marginEnd = groupMargin })
            }
            groupScroll.addView(groupRow)
            addView(groupScroll)
        }

        // Episode grid, 8 per row
        val gridScroll = ScrollView(context)
        val grid = TvUi.column(context)
        // Shows only the current group's slice. Group 1 yields list positions 50..99. An
        // episodeGroup past the end yields an empty grid, and focus then falls back to the play
        // button.
        val visibleEpisodes = detail.episodes.drop(episodeGroup * 50).take(50)
        val btnH = TvUi.dimen(context, R.dimen.detail_grid_btn_height); val btnMargin = TvUi.dimen(context, R.dimen.detail_grid_btn_margin)
        visibleEpisodes.chunked(8).forEachIndexed { rowIndex, rowEpisodes ->
            val rowView = TvUi.row(context)
            rowEpisodes.forEachIndexed { column, episode ->
                val index = episodeGroup * 50 + rowIndex * 8 + column
                val selected = index == activeIndex
                val episodeButton = Button(context).apply {
                    text = episode.number.toString()
                    textSize = 14f
                    setTextColor(Color.WHITE)
                    background = TvUi.pillBackground(selected, radius = 10f)
                    setOnClickListener { onEpisodeSelected(rowIndex * 8 + column, index) }
                    setOnFocusChangeListener { v, hasFocus ->
                        v.scaleX = if (hasFocus) 1.08f else 1f
                        v.scaleY = if (hasFocus) 1.08f else 1f
                    }
                }
                rowView.addView(episodeButton, LayoutParams(0, btnH, 1f).apply { setMargins(btnMargin, btnMargin, btnMargin, btnMargin) })
                // detailFocus is compared with the in-group position, not the absolute index, and
                // takes priority over activeIndex. A non-negative detailFocus that matches no
                // button leaves focus unset here, even when the active episode is visible.
                if (rowIndex * 8 + column == detailFocus || (detailFocus < 0 && selected)) focusTargetView = episodeButton
            }
            // Fill the last row with empty cells so buttons keep their width
            repeat(8 - rowEpisodes.size) {
                rowView.addView(View(context), LayoutParams(0, btnH, 1f).apply { setMargins(btnMargin, btnMargin, btnMargin, btnMargin) })
            }
            grid.addView(rowView)
        }
        gridScroll.addView(grid)
        // Zero height with weight 1 gives the grid only the space left below the other sections,
        // so long groups scroll inside it instead of pushing the page taller.
        addView(gridScroll, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))

        // Fallback when no episode button matched.
        if (focusTargetView == null) focusTargetView = play
    }
}
