/*
 * A TV episode picker drawer. init builds a hidden vertical panel: a header row holds the title,
 * the group tab row and a detail button, and a horizontally scrolling row of episode buttons sits
 * below it. render rebuilds both rows from a Detail. It splits episodes into groups of 50 and
 * highlights the selected group and the active episode. Tab clicks change drawerEpisodeGroup and
 * call render again, episode clicks pass an absolute index to onEpisodeSelected, and the detail
 * button calls onDetailClick. render recreates the tab buttons, so a listener on the tab row
 * records the pressed tab in pendingTabFocusIndex, and requestChildFocus uses that to move focus
 * back onto the new tab.
 */
package com.zennelin.tv.ui

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.zennelin.tv.Detail
import com.zennelin.tv.R
import com.zennelin.tv.TvUi.BORDER_SUBTLE
import com.zennelin.tv.TvUi.TEXT_MUTED
import com.zennelin.tv.TvUi.dimen
import com.zennelin.tv.TvUi.pillBackground
import com.zennelin.tv.TvUi.row
import com.zennelin.tv.TvUi.surface

/**
 * Episode selection drawer view.
 */
class EpisodeDrawerView(
    context: Context,
    private val onDetailClick: () -> Unit,
    private val onEpisodeSelected: (Int) -> Unit
) : LinearLayout(context) {

    // ── Internal views ──────────────────────────────────────────────────────────
    val titleView: TextView
    /**
     * Gets one Button per group from render, and only when there are more than 50 episodes; its
     * hierarchy listener hooks every button added to it.
     */
    val groupTabsRow: LinearLayout
    /**
     * Holds only the buttons of the currently selected group of up to 50 episodes.
     */
    val episodeListRow: LinearLayout
    val scrollView: HorizontalScrollView

    // ── State ───────────────────────────────────────────────────────────────────
    var drawerEpisodeGroup: Int = 0
    /**
     * Read by the tab click listeners when they run, so a re-render uses the index from the latest
     * render call rather than a stale captured one.
     */
    var activeIndex = 0
    /**
     * Mirrors episodeListRow's children in slice order; it is cleared and refilled on each render.
     */
    val drawerButtons = mutableListOf<Button>()
    /**
     * Set by the tab key, touch or accessibility hooks and consumed once by requestChildFocus;
     * null means normal focus handling.
     */
    var pendingTabFocusIndex: Int? = null

    // ── Public API ──────────────────────────────────────────────────────────────

    /** Re-renders the drawer content for the given detail and active episode index. */
    fun render(detail: Detail, currentEpisodeIndex: Int) {
        // Must be stored before the buttons are built, because isCurrent compares against this
        // field.
        activeIndex = currentEpisodeIndex

        val total = detail.episodes.size
        titleView.text = "选集 · 《${detail.series.title}》 (全${total}集)"

        // Group tabs
        groupTabsRow.removeAllViews()
        // Ceiling division into groups of 50: 120 episodes give (120+49)/50 = 3 groups, 50 give 1,
        // and 0 give 0.
        val groupCount = (total + 49) / 50
        // A group left from a detail with more episodes falls back to the active episode's group.
        if (drawerEpisodeGroup >= groupCount) drawerEpisodeGroup = currentEpisodeIndex / 50
        // With a single group no tabs are drawn, and the row stays empty because it was cleared
        // above.
        if (groupCount > 1) {
            for (g in 0 until groupCount) {
                val start = g * 50 + 1
                // Clamps the last group to the total; with 120 episodes, group 2 is labelled
                // 101—120.
                val end = minOf((g + 1) * 50, total)
                val isGroupSelected = g == drawerEpisodeGroup
                val tab = Button(context).apply {
                    text = "$start—$end"
                    textSize = 12f
                    isAllCaps = false
                    setTextColor(if (isGroupSelected) Color.WHITE else TEXT_MUTED)
                    background = pillBackground(isGroupSelected, radius = 20f)
                    minHeight = dimen(context, R.dimen.episode_group_btn_min_height)
                    setPadding(
                        dimen(context, R.dimen.episode_group_btn_pad_h),
                        dimen(context, R.dimen.episode_group_btn_pad_v),
                        dimen(context, R.dimen.episode_group_btn_pad_h),
                        dimen(context, R.dimen.episode_group_btn_pad_v)
                    )
                    // Re-rendering removes every tab, this one included, so focus is then
                    // requested on the new child at the same position g.
                    setOnClickListener {
                        drawerEpisodeGroup = g
                        // Refresh content
                        render(detail, activeIndex)
                        // Keep focus on the tab that was just selected
                        groupTabsRow.getChildAt(g)?.requestFocus()
                    }
                    // Scales the focused tab up slightly as the D-pad highlight; focus loss
                    // restores it.
                    onFocusChangeListener = OnFocusChangeListener { v, hasFocus ->
                        v.scaleX = if (hasFocus) 1.06f else 1f
                        v.scaleY = if (hasFocus) 1.06f else 1f
                    }
                }
                groupTabsRow.addView(tab,
                    LayoutParams(LayoutParams.WRAP_CONTENT, dimen(context, R.dimen.episode_group_btn_height)).apply {
                        marginEnd = dimen(context, R.dimen.episode_group_btn_margin_end)
                    })
            }
        }

        // Episode buttons
        episodeListRow.removeAllViews()
        drawerButtons.clear()
        // Group 2 of 120 episodes drops 100 and takes the remaining 20, which are absolute indices
        // 100–119.
        val slice = detail.episodes.drop(drawerEpisodeGroup * 50).take(50)
        slice.forEachIndexed { i, ep ->
            val index = drawerEpisodeGroup * 50 + i
            // index is the position in detail.episodes, not ep.number, so highlighting works even
            // if numbering is not contiguous.
            val isCurrent = (index == activeIndex)
            val button = Button(context).apply {
                // A fresh id per rebuilt button keeps ids unique among the views created on each
                // render.
                id = View.generateViewId()
                text = ep.number.toString()
                textSize = 14f
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                setTextColor(if (isCurrent) Color.WHITE else Color.argb(255, 0xcb, 0xd5, 0xe1))
                background = pillBackground(isCurrent, radius = 12f)
                minHeight = dimen(context, R.dimen.episode_item_btn_min_height)
                setPadding(
                    dimen(context, R.dimen.episode_item_btn_pad_h),
                    dimen(context, R.dimen.episode_item_btn_pad_v),
                    dimen(context, R.dimen.episode_item_btn_pad_h),
                    dimen(context, R.dimen.episode_item_btn_pad_v)
                )
                // Reports the absolute list index captured for this button, not the displayed
                // episode number.
                setOnClickListener {
                    onEpisodeSelected(index)
                }
                onFocusChangeListener = OnFocusChangeListener { v, hasFocus ->
                    v.scaleX = if (hasFocus) 1.08f else 1f
                    v.scaleY = if (hasFocus) 1.08f else 1f
                }
            }
            drawerButtons.add(button)
            episodeListRow.addView(button,
                LayoutParams(LayoutParams.WRAP_CONTENT, dimen(context, R.dimen.episode_item_btn_height)).apply {
                    marginEnd = dimen(context, R.dimen.episode_item_btn_margin_end)
                })
        }
    }

    /**
     * Redirects focus to the group tab that was just activated, if there is one.
     */
    override fun requestChildFocus(child: View?, focused: View?) {
        // let returns the result of requestFocus on the tab. If that tab exists, the result is
        // non-null and super is skipped. If getChildAt returns null, the elvis falls through to
        // the default handling. Either way the pending index is cleared first, so it redirects
        // focus only once.
        pendingTabFocusIndex?.let { idx ->
            pendingTabFocusIndex = null
            groupTabsRow.getChildAt(idx)?.requestFocus()
        } ?: super.requestChildFocus(child, focused)
    }

    // ── Init block ──────────────────────────────────────────────────────────────

    init {
        orientation = VERTICAL
        // Starts hidden; nothing in this class makes it visible.
        visibility = View.GONE
        background = surface(0xF20B0F19.toInt(), BORDER_SUBTLE, 24f, 2)
        setPadding(dimen(context, R.dimen.episode_drawer_pad_h), dimen(context, R.dimen.episode_drawer_pad_v),
                   dimen(context, R.dimen.episode_drawer_pad_h), dimen(context, R.dimen.episode_drawer_pad_v))
        // The panel itself never takes focus, so D-pad focus goes to its buttons.
        isFocusable = false

        // Header
        val header = row(context)
        titleView = TextView(context).apply {
            text = "选集列表"
            textSize = 15.5f
            setTextColor(Color.WHITE)
            setTypeface(typeface, android.graphics.Typeface.BOLD)
        }
        header.addView(titleView,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                marginEnd = dimen(context, R.dimen.episode_drawer_title_margin_end)
            })
        groupTabsRow = row(context).apply {
            // Installed before render ever runs, so every tab button added later gets the key,
            // touch and accessibility hooks.
            setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
                override fun onChildViewAdded(parent: View, child: View) {
                    if (child is Button) {
                        // Only DPAD_CENTER or ENTER on key down record the index. Returning false
                        // lets the key still trigger the click.
                        child.setOnKeyListener { v, keyCode, event ->
                            if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) &&
                                event.action == KeyEvent.ACTION_DOWN) {
                                // indexOfChild is called on groupTabsRow here; it returns -1 for a
                                // view that is no longer its child, and that case is ignored.
                                val index = indexOfChild(v)
                                if (index >= 0) pendingTabFocusIndex = index
                            }
                            false
                        }
                        // Touch release records the tapped tab in the same way; returning false
                        // keeps normal click handling.
                        child.setOnTouchListener { v, event ->
                            if (event.action == android.view.MotionEvent.ACTION_UP) {
                                val index = indexOfChild(v)
                                if (index >= 0) pendingTabFocusIndex = index
                            }
                            false
                        }
                        // Covers clicks from accessibility services, which do not pass through key
                        // or touch events.
                        child.accessibilityDelegate = object : View.AccessibilityDelegate() {
                            override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
                                if (action == AccessibilityNodeInfo.ACTION_CLICK) {
                                    val index = indexOfChild(host)
                                    if (index >= 0) pendingTabFocusIndex = index
                                }
                                // Calling super performs the real click, which triggers the
                                // re-render that the recorded index is meant for.
                                return super.performAccessibilityAction(host, action, args)
                            }
                        }
                    }
                }
                override fun onChildViewRemoved(parent: View, child: View) {}
            })
        }
        // Zero width with weight 1 makes the tab row take the header space left between the title
        // and the detail button.
        header.addView(groupTabsRow, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

        val fullDetailBtn = Button(context).apply {
            text = "查看详情 >"
            textSize = 12.5f
            isAllCaps = false
            setTextColor(TEXT_MUTED)
            background = pillBackground(false, radius = 20f)
            minHeight = dimen(context, R.dimen.episode_drawer_detail_btn_min_height)
            setPadding(dimen(context, R.dimen.episode_drawer_detail_btn_pad_h),
                        dimen(context, R.dimen.episode_drawer_detail_btn_pad_v),
                        dimen(context, R.dimen.episode_drawer_detail_btn_pad_h),
                        dimen(context, R.dimen.episode_drawer_detail_btn_pad_v))
            setOnClickListener { onDetailClick() }
            onFocusChangeListener = OnFocusChangeListener { v, hasFocus ->
                v.scaleX = if (hasFocus) 1.05f else 1f
                v.scaleY = if (hasFocus) 1.05f else 1f
            }
        }
        header.addView(fullDetailBtn,
            LayoutParams(LayoutParams.WRAP_CONTENT, dimen(context, R.dimen.episode_drawer_detail_btn_height))
        )
        addView(header)

        // Main scroll horizontal row
        scrollView = HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            setPadding(0, dimen(context, R.dimen.episode_drawer_tabs_pad_top), 0, 0)
        }
        // Placed inside the HorizontalScrollView so a group of up to 50 buttons can be wider than
        // the drawer and still scroll.
        episodeListRow = row(context)
        scrollView.addView(episodeListRow)
        addView(scrollView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }
}
