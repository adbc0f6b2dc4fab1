/*
 * Builds a player overlay in code: an episode badge pinned top-left, an info column pinned
 * bottom-left with four text lines and a row of six action buttons, and a time readout with a
 * horizontal progress bar along the bottom. Every child is created once in init and exposed as a
 * public val, so code holding the overlay can change text and progress through these references.
 * Each button click goes straight to its constructor callback. Each focus change first goes to
 * onFocusChange and then scales the button. Left and right focus moves follow a chain built from
 * generated view ids.
 */
package com.zennelin.tv.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.zennelin.tv.R
import com.zennelin.tv.TvUi

@Suppress("DEPRECATION")
class PlayerOverlay(
    context: Context,
    private val onPlayClick: (Button) -> Unit,
    private val onNextEpisodeClick: () -> Unit,
    private val onCollectionClick: () -> Unit,
    private val onFavClick: () -> Unit,
    private val onSpeedClick: () -> Unit,
    private val onQualityClick: () -> Unit,
    private val onFocusChange: (View, Boolean) -> Unit
) : FrameLayout(context) {

    /**
     * All fourteen views are vals with no initializer, so each must be assigned exactly once in
     * init. That includes the assignments inside the apply lambdas below, which Kotlin accepts
     * because apply's lambda is declared to run exactly once.
     */
    val episodeBadge: TextView
    val infoTitle: TextView
    val infoSubtitle: TextView
    val infoTags: TextView
    val infoDesc: TextView
    val playButton: Button
    val nextEpisodeButton: Button
    val collectionButton: Button
    val favButton: Button
    val speedButton: Button
    val qualityButton: Button
    val progressBox: LinearLayout
    val timeText: TextView
    val progressBar: ProgressBar

    init {
        episodeBadge = TextView(context).apply {
            text = "第 1 集"
            textSize = 12f
            setTextColor(TvUi.RED)
            // Passing the current typeface back in changes only the style to bold and keeps the
            // font family. The same pattern is used on the other bold labels.
            setTypeface(typeface, Typeface.BOLD)
            // The badge is drawn on a translucent dark fill with a faint border in the badge text
            // colour.
            // In Kotlin, hex literals above 0x7FFFFFFF are Long, so colours with an alpha byte of
            // 0x80 or more need toInt(). Those below that, like 0x55F43F5E, are already Int.
            background = TvUi.surface(0xAA070A13.toInt(), 0x55F43F5E, 40f, 2)
            // Horizontal padding goes on both start and end and vertical padding on top and
            // bottom, so the label sits centred inside its bordered fill.
            setPadding(
                TvUi.dimen(context, R.dimen.hero_tag_pad_h),
                TvUi.dimen(context, R.dimen.hero_tag_pad_v),
                TvUi.dimen(context, R.dimen.hero_tag_pad_h),
                TvUi.dimen(context, R.dimen.hero_tag_pad_v)
            )
        }
        addView(
            episodeBadge,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // Only gravity and the two margins position the badge, so it moves with those
                // dimension resources and not with the other children.
                gravity = Gravity.TOP or Gravity.START
                marginStart = TvUi.dimen(context, R.dimen.hero_margin_start)
                topMargin = TvUi.dimen(context, R.dimen.hero_top_margin)
            }
        )

        // Inside this apply the receiver is the column, so the unqualified addView calls below add
        // to the column in call order: title, subtitle, tags, description, then the button row.
        // Only the addView after this block puts the column into the overlay.
        val bottomLeftBox = TvUi.column(context).apply {
            infoTitle = TextView(context).apply {
                text = "@短剧精选"
                textSize = 21f
                setTextColor(Color.WHITE)
                setTypeface(typeface, Typeface.BOLD)
                // Shadow with radius 8, no horizontal offset, 2 pixels down, in nearly opaque
                // black. The other info lines use a smaller radius and offset.
                setShadowLayer(8f, 0f, 2f, 0xEE000000.toInt())
            }
            addView(infoTitle)
            infoSubtitle = TextView(context).apply {
                text = "第 1 集 · 精彩内容加载中"
                textSize = 13.5f
                setTextColor(0xFFF1F5F9.toInt())
                setTypeface(typeface, Typeface.BOLD)
                setShadowLayer(6f, 0f, 1f, 0xEE000000.toInt())
                // Equal padding above and below separates the subtitle from the title and from the
                // tags line.
                setPadding(0, TvUi.dimen(context, R.dimen.hero_title_pad_v), 0, TvUi.dimen(context, R.dimen.hero_title_pad_v))
            }
            addView(infoSubtitle)
            infoTags = TextView(context).apply {
                text = "#短剧  #爆款推荐"
                textSize = 12f
                setTextColor(TvUi.AMBER)
                setTypeface(typeface, Typeface.BOLD)
                setShadowLayer(6f, 0f, 1f, 0xEE000000.toInt())
                setPadding(0, 0, 0, TvUi.dimen(context, R.dimen.hero_meta_pad_bottom))
            }
            addView(infoTags)
            infoDesc = TextView(context).apply {
                text = "精彩短剧连播，高潮迭起，逆袭反转不停歇！"
                textSize = 11.5f
                setTextColor(TvUi.TEXT_MUTED)
                // Text longer than two lines is cut off at the second line.
                maxLines = 2
                // The first argument adds that many extra pixels between lines, and the multiplier
                // of 1 leaves the base line height unchanged.
                setLineSpacing(TvUi.dimen(context, R.dimen.hero_desc_line_spacing).toFloat(), 1f)
                setShadowLayer(6f, 0f, 1f, 0xEE000000.toInt())
            }
            addView(infoDesc)

            val actionsRow = TvUi.row(context).apply {
                setPadding(0, TvUi.dimen(context, R.dimen.hero_desc_pad_top), 0, 0)
            }
            
            // Resolved once and shared by all six buttons, so every pill has the same height,
            // padding and gap.
            val actionButtonMinHeight = TvUi.dimen(context, R.dimen.action_button_min_height)
            val actionButtonHeight = TvUi.dimen(context, R.dimen.action_button_height)
            val actionButtonPadH = TvUi.dimen(context, R.dimen.action_button_pad_h)
            val actionButtonPadV = TvUi.dimen(context, R.dimen.action_button_pad_v)
            val actionButtonMarginEnd = TvUi.dimen(context, R.dimen.action_button_margin_end)
            
            playButton = Button(context).apply {
                // A runtime-generated id gives each button an id that the nextFocus links further
                // down can point at.
                id = generateViewId()
                text = "继续播放"
                textSize = 13f
                // Keeps the label exactly as written instead of letting the button style
                // upper-case it.
                isAllCaps = false
                setTextColor(Color.WHITE)
                background = TvUi.pillBackground(active = false, radius = 24f)
                minHeight = actionButtonMinHeight
                setPadding(actionButtonPadH, actionButtonPadV, actionButtonPadH, actionButtonPadV)
                setOnClickListener {
                    // Here `this` is the Button from apply, not the listener, so the callback
                    // receives the play button itself and can change it.
                    onPlayClick(this)
                }
                // The shared callback runs before the 6% scale-up, and losing focus resets the
                // scale to 1. Scaling pivots on the view's default pivot and does not change
                // layout, so neighbours do not move.
                setOnFocusChangeListener { v, f ->
                    onFocusChange(v, f)
                    v.scaleX = if (f) 1.06f else 1.0f
                    v.scaleY = if (f) 1.06f else 1.0f
                }
            }
            // Width wraps the label while height is fixed, and marginEnd puts the gap before the
            // next button.
            actionsRow.addView(
                playButton,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    actionButtonHeight
                ).apply { marginEnd = actionButtonMarginEnd }
            )

            nextEpisodeButton = Button(context).apply {
                id = generateViewId()
                text = "下一集"
                textSize = 13f
                isAllCaps = false
                setTextColor(Color.WHITE)
                background = TvUi.pillBackground(active = false, radius = 24f)
                minHeight = actionButtonMinHeight
                setPadding(actionButtonPadH, actionButtonPadV, actionButtonPadH, actionButtonPadV)
                setOnClickListener {
                    onNextEpisodeClick()
                }
                setOnFocusChangeListener { v, f ->
                    onFocusChange(v, f)
                    v.scaleX = if (f) 1.06f else 1.0f
                    v.scaleY = if (f) 1.06f else 1.0f
                }
            }
            actionsRow.addView(
                nextEpisodeButton,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    actionButtonHeight
                ).apply { marginEnd = actionButtonMarginEnd }
            )

            collectionButton = Button(context).apply {
                id = generateViewId()
                text = "合集：短剧 | 全集 >"
                textSize = 13f
                isAllCaps = false
                setTextColor(Color.WHITE)
                background = TvUi.pillBackground(active = false, radius = 24f)
                minHeight = actionButtonMinHeight
                setPadding(actionButtonPadH, actionButtonPadV, actionButtonPadH, actionButtonPadV)
                setOnClickListener {
                    onCollectionClick()
                }
                setOnFocusChangeListener { v, f ->
                    onFocusChange(v, f)
                    v.scaleX = if (f) 1.06f else 1.0f
                    v.scaleY = if (f) 1.06f else 1.0f
                }
            }
            actionsRow.addView(
                collectionButton,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    actionButtonHeight
                ).apply { marginEnd = actionButtonMarginEnd }
            )

            favButton = Button(context).apply {
                id = generateViewId()
                text = "♥ 追剧"
                textSize = 13f
                isAllCaps = false
                setTextColor(Color.WHITE)
                background = TvUi.pillBackground(active = false, radius = 24f)
                minHeight = actionButtonMinHeight
                setPadding(actionButtonPadH, actionButtonPadV, actionButtonPadH, actionButtonPadV)
                setOnClickListener {
                    onFavClick()
                }
                setOnFocusChangeListener { v, f ->
                    onFocusChange(v, f)
                    v.scaleX = if (f) 1.06f else 1.0f
                    v.scaleY = if (f) 1.06f else 1.0f
                }
            }
            actionsRow.addView(
                favButton,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    actionButtonHeight
                ).apply { marginEnd = actionButtonMarginEnd }
            )

            speedButton = Button(context).apply {
                id = generateViewId()
                text = "1.0x"
                textSize = 13f
                isAllCaps = false
                setTextColor(Color.WHITE)
                background = TvUi.pillBackground(active = false, radius = 24f)
                minHeight = actionButtonMinHeight
                setPadding(actionButtonPadH, actionButtonPadV, actionButtonPadH, actionButtonPadV)
                setOnClickListener {
                    onSpeedClick()
                }
                setOnFocusChangeListener { v, f ->
                    onFocusChange(v, f)
                    v.scaleX = if (f) 1.06f else 1.0f
                    v.scaleY = if (f) 1.06f else 1.0f
                }
            }
            actionsRow.addView(
                speedButton,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    actionButtonHeight
                ).apply { marginEnd = actionButtonMarginEnd }
            )

            qualityButton = Button(context).apply {
                id = generateViewId()
                text = "1080P"
                textSize = 13f
                isAllCaps = false
                setTextColor(Color.WHITE)
                background = TvUi.pillBackground(active = false, radius = 24f)
                minHeight = actionButtonMinHeight
                setPadding(actionButtonPadH, actionButtonPadV, actionButtonPadH, actionButtonPadV)
                setOnClickListener {
                    onQualityClick()
                }
                setOnFocusChangeListener { v, f ->
                    onFocusChange(v, f)
                    v.scaleX = if (f) 1.06f else 1.0f
                    v.scaleY = if (f) 1.06f else 1.0f
                }
            }
            // Unlike the other five, the last button has no marginEnd, so the row ends at its
            // edge.
            actionsRow.addView(
                qualityButton,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    actionButtonHeight
                )
            )

            // The chain can only be linked after all six buttons have their ids. Pointing the
            // first button's left at itself keeps focus on it when left is pressed, instead of
            // handing the move to the framework's own focus search.
            playButton.nextFocusLeftId = playButton.id
            playButton.nextFocusRightId = nextEpisodeButton.id

            nextEpisodeButton.nextFocusLeftId = playButton.id
            nextEpisodeButton.nextFocusRightId = collectionButton.id

            collectionButton.nextFocusLeftId = nextEpisodeButton.id
            collectionButton.nextFocusRightId = favButton.id

            favButton.nextFocusLeftId = collectionButton.id
            favButton.nextFocusRightId = speedButton.id

            speedButton.nextFocusLeftId = favButton.id
            speedButton.nextFocusRightId = qualityButton.id

            qualityButton.nextFocusLeftId = speedButton.id
            // The same self-link holds focus on the last button when right is pressed.
            qualityButton.nextFocusRightId = qualityButton.id

            // The row is added last, so it sits below the description inside the column.
            addView(actionsRow)
        }
        addView(
            bottomLeftBox,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // The column is anchored to the bottom-start corner and is kept clear of the
                // progress box only by its bottom margin.
                gravity = Gravity.BOTTOM or Gravity.START
                marginStart = TvUi.dimen(context, R.dimen.progress_box_margin_start)
                bottomMargin = TvUi.dimen(context, R.dimen.progress_box_margin_bottom)
            }
        )

        progressBox = TvUi.column(context).apply {
            // This row currently holds only the time text, sized to its content.
            val timeRow = TvUi.row(context)
            timeText = TextView(context).apply {
                text = "00:00 / 00:00"
                textSize = 11.5f
                setTextColor(Color.WHITE)
                // Monospace digits all have the same width, so the readout keeps its width as the
                // numbers change.
                typeface = Typeface.MONOSPACE
            }
            timeRow.addView(timeText, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(timeRow)

            // The horizontal style attribute is needed because a ProgressBar built without it
            // draws an indeterminate spinner, not a bar.
            progressBar = ProgressBar(
                context,
                null,
                android.R.attr.progressBarStyleHorizontal
            ).apply {
                // Progress is on a 0..1000 scale, so for example 45 s into a 180 s episode would
                // be set as 250.
                max = 1000
                progressTintList = ColorStateList.valueOf(TvUi.RED)
                // The unfilled track is translucent white and the filled part uses the accent red.
                progressBackgroundTintList = ColorStateList.valueOf(0x44FFFFFF)
            }
            addView(
                progressBar,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    TvUi.dimen(context, R.dimen.progress_bar_height)
                ).apply {
                    // The top margin adds a gap between the time readout and the bar.
                    topMargin = TvUi.dimen(context, R.dimen.progress_bar_margin_top)
                }
            )
        }
        // Spans the bottom edge below the info column and buttons.
        addView(
            progressBox,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.BOTTOM
                marginStart = TvUi.dimen(context, R.dimen.progress_box_margin_start)
                // marginEnd reuses the start dimension, so the progress box has equal insets on
                // the left and right.
                marginEnd = TvUi.dimen(context, R.dimen.progress_box_margin_start)
                // The bottom offset comes from a different resource than the info column's, and
                // FrameLayout does not stack its children. Whether the two bottom-anchored groups
                // overlap therefore depends only on these margin values.
                bottomMargin = TvUi.dimen(context, R.dimen.indicator_margin_bottom)
            }
        )
    }
}
