/*
 * Builds the TV screen's look in code: shared ARGB colour constants, dp conversion, drawables,
 * view factories and a clock-style time formatter. The factories take a Context and return new
 * views with colours, padding and listeners already set, so callers only add them to a layout.
 * Focus is shown in two layers. StateListDrawable backgrounds swap drawables when a view gains
 * focus, and focus listeners scale the view up, and on text buttons also change its alpha. The
 * object holds no mutable state, so calls can come in any order.
 */
package com.zennelin.tv

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

object TvUi {
    /**
     * A hex literal with the top bit set is a Long in Kotlin, so toInt() keeps the same 32 ARGB
     * bits as a negative Int.
     */
    const val BACKGROUND = 0xFF070A13.toInt()
    const val PANEL = 0xFF0F172A.toInt()
    const val RED = 0xFFF43F5E.toInt()
    const val RED_HOVER = 0xFFFB7185.toInt()
    const val AMBER = 0xFFFBBF24.toInt()
    /**
     * This literal's top bit is clear, so it is already an Int and needs no conversion.
     */
    const val BORDER_SUBTLE = 0x33FFFFFF
    const val TEXT_WHITE = 0xFFFFFFFF.toInt()
    const val TEXT_MUTED = 0xFF94A3B8.toInt()
    const val TEXT_DIM = 0xFF64748B.toInt()

    /**
     * The product is truncated, not rounded: at density 1.5, 10 gives 15 and 3 gives 4.5, which
     * becomes 4.
     */
    fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density).toInt()

    fun dimen(context: Context, id: Int): Int =
        context.resources.getDimensionPixelSize(id)

    /**
     * radius and strokeWidth are raw pixels, not dp. The default strokeColor 0 is fully
     * transparent, so the stroke is drawn but cannot be seen.
     */
    fun surface(
        fillColor: Int,
        strokeColor: Int = 0,
        radius: Float = 14f,
        strokeWidth: Int = 3
    ): GradientDrawable =
        GradientDrawable().apply {
            setColor(fillColor)
            cornerRadius = radius
            setStroke(strokeWidth, strokeColor)
        }

    fun pillBackground(
        active: Boolean = false,
        fillColor: Int = 0x66000000,
        strokeColor: Int = BORDER_SUBTLE,
        radius: Float = 50f
    ): StateListDrawable =
        StateListDrawable().apply {
            // A StateListDrawable uses the first entry whose state set matches. The empty set
            // below matches every state, so the focused entry must be added first or it would
            // never show.
            addState(
                intArrayOf(android.R.attr.state_focused),
                surface(if (active) RED else 0xDDF43F5E.toInt(), TEXT_WHITE, radius, 3)
            )
            addState(
                intArrayOf(),
                surface(if (active) RED else fillColor, strokeColor, radius, 2)
            )
        }

    fun focusBackground(radius: Float = 14f): StateListDrawable =
        StateListDrawable().apply {
            // This uses the same first-match order as pillBackground: focused comes first and the
            // empty set is the fallback.
            addState(
                intArrayOf(android.R.attr.state_focused),
                surface(0xDDF43F5E.toInt(), TEXT_WHITE, radius, 3)
            )
            addState(
                intArrayOf(),
                surface(PANEL, 0x22FFFFFF, radius, 2)
            )
        }

    fun circleBackground(active: Boolean = false): StateListDrawable =
        StateListDrawable().apply {
            // Both states are ovals, so the view looks round only if it is square, as
            // circleButton's 42×42 dp size gives.
            val focused = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(if (active) RED else 0xDDF43F5E.toInt())
                setStroke(3, TEXT_WHITE)
            }
            val normal = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(if (active) RED else 0x77000000)
                setStroke(2, 0x44FFFFFF)
            }
            addState(intArrayOf(android.R.attr.state_focused), focused)
            addState(intArrayOf(), normal)
        }

    /**
     * The three colours are spread evenly from top to bottom, ending fully transparent so content
     * shows through at the lower edge.
     */
    fun scrimTop(): GradientDrawable =
        GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(0xEE070A13.toInt(), 0xAA070A13.toInt(), 0x00000000)
        )

    /**
     * This mirrors scrimTop with BOTTOM_TOP, so the most opaque colour sits at the bottom edge.
     */
    fun scrimBottom(): GradientDrawable =
        GradientDrawable(
            GradientDrawable.Orientation.BOTTOM_TOP,
            intArrayOf(0xF6070A13.toInt(), 0xCC070A13.toInt(), 0x00000000)
        )

    fun logoIcon(context: Context): View =
        FrameLayout(context).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(RED, 0xFFFB923C.toInt())
            ).apply {
                // Unlike surface's pixel radius, this radius is converted from dp.
                cornerRadius = dp(context, 10).toFloat()
            }

            addView(
                TextView(context).apply {
                    text = "▶"
                    textSize = 15f
                    setTextColor(TEXT_WHITE)
                    gravity = Gravity.CENTER
                },
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER
                )
            )
        }

    /**
     * size is in sp through the textSize setter, while the padding is in dp.
     */
    fun text(context: Context, value: String, size: Float = 20f): TextView =
        TextView(context).apply {
            text = value
            textSize = size
            setTextColor(TEXT_WHITE)
            setPadding(dp(context, 4), dp(context, 2), dp(context, 4), dp(context, 2))
        }

    fun button(context: Context, value: String, action: () -> Unit): Button =
        Button(context).apply {
            text = value
            textSize = 16f
            isAllCaps = false
            setTextColor(TEXT_WHITE)
            background = focusBackground()
            minHeight = dp(context, 44)
            setPadding(dp(context, 16), dp(context, 6), dp(context, 16), dp(context, 6))
            setOnClickListener { action() }
            // The listener only runs when focus changes, so a new button keeps full alpha until it
            // first loses focus.
            setOnFocusChangeListener { view, hasFocus ->
                view.scaleX = if (hasFocus) 1.05f else 1f
                view.scaleY = if (hasFocus) 1.05f else 1f
                view.alpha = if (hasFocus) 1f else 0.92f
            }
        }

    fun pillButton(context: Context, value: String, active: Boolean = false, action: () -> Unit): Button =
        Button(context).apply {
            text = value
            textSize = 14f
            isAllCaps = false
            setTextColor(TEXT_WHITE)
            background = pillBackground(active)
            minHeight = dp(context, 36)
            setPadding(dp(context, 14), dp(context, 4), dp(context, 14), dp(context, 4))
            setOnClickListener { action() }
            setOnFocusChangeListener { view, hasFocus ->
                view.scaleX = if (hasFocus) 1.05f else 1f
                view.scaleY = if (hasFocus) 1.05f else 1f
                view.alpha = if (hasFocus) 1f else 0.92f
            }
        }

    /**
     * label only sets the bottom margin, 10 dp when blank and 6 dp otherwise. The text shown is
     * icon.
     */
    fun circleButton(context: Context, icon: String, label: String = "", action: () -> Unit): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            // A plain LinearLayout does not take focus by default. This lets D-pad focus reach it
            // and turn on the focused oval.
            isFocusable = true
            isClickable = true
            background = circleBackground()
            layoutParams = LinearLayout.LayoutParams(dp(context, 42), dp(context, 42)).apply {
                bottomMargin = dp(context, if (label.isBlank()) 10 else 6)
            }

            addView(
                TextView(context).apply {
                    text = icon
                    textSize = 16f
                    setTextColor(TEXT_WHITE)
                    gravity = Gravity.CENTER
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                ).apply {
                    gravity = Gravity.CENTER
                }
            )

            setOnClickListener { action() }
            // The scale here is larger than the 1.05 of the text buttons, and alpha is left
            // unchanged.
            setOnFocusChangeListener { view, hasFocus ->
                view.scaleX = if (hasFocus) 1.15f else 1f
                view.scaleY = if (hasFocus) 1.15f else 1f
            }
        }

    fun column(context: Context): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }

    fun row(context: Context): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }

    fun title(context: Context, value: String): TextView =
        text(context, value, 26f).apply {
            // Passing the current typeface keeps the font family and adds only bold.
            setTypeface(typeface, android.graphics.Typeface.BOLD)
        }

    /**
     * Negative input is clamped to 0 and milliseconds are truncated: 125999 gives 125 s, which is
     * "02:05". Minutes never roll into hours, so 3600000 gives "60:00".
     */
    fun time(ms: Long): String {
        val total = (ms.coerceAtLeast(0L)) / 1000
        return "%02d:%02d".format(total / 60L, total % 60L)
    }

    fun hide(view: View) {
        // GONE removes the view from layout, so it takes no space, unlike INVISIBLE.
        view.visibility = View.GONE
    }
}
