/*
 * Robolectric tests of MainActivity's catalog screens, driven through the AppTest helpers:
 * clicking headers, waiting for asynchronous loads and reading the shown texts. They check that
 * each navigation takes a new generation so that late results are dropped. They also check that
 * the recommendation list grows by pages without duplicates and that category, rank, history and
 * search load the expected rows. Finally, they check that the detail page resumes and plays
 * episodes. The local helpers open a header, bind a grid card and choose a dialog item, each
 * waiting for the view state it needs before returning.
 */
package com.zennelin.tv

import android.view.KeyEvent
import android.widget.ProgressBar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CatalogTest : AppTest() {
    private fun open(header: String) {
        click(header)
        // Waiting on both name and rows avoids reading the previous catalog while the new one
        // loads.
        waitFor { activity.catalog.name == header && activity.catalog.rows.isNotEmpty() }
    }

    private fun card(index: Int) = activity.catalogGrid!!.let { grid ->
        grid.scrollToPosition(index)
        // scrollToPosition only schedules a layout, so the holder may appear only after a later
        // frame.
        waitFor { grid.findViewHolderForAdapterPosition(index) != null }
        grid.findViewHolderForAdapterPosition(index)!!.itemView
    }

    private fun pick(title: String, item: String) {
        click(title)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        // Items are matched by their text, so the dialog's order does not matter.
        val items = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }
        shadowOf(dialog).clickOnItem(items.indexOf(item))
    }

    @Test
    fun headerNavigationTakesANewGenerationAndDropsLateResults() {
        start()
        waitFor { activity.catalog.rows.isNotEmpty() }
        // The generation is not read directly; the current one is found by probing 1 to 1000, and
        // the probe throws if it is past 1000.
        fun generation() = (1L..1000).first { activity.navigationGeneration.isCurrent(it) }
        val screens = mapOf("分类" to MainActivity.Screen.CATALOG, "排行" to MainActivity.Screen.CATALOG, "搜索" to MainActivity.Screen.SEARCH,
            "追剧" to MainActivity.Screen.CATALOG, "历史" to MainActivity.Screen.CATALOG, "设置" to MainActivity.Screen.SETTINGS, "推荐" to MainActivity.Screen.CATALOG)
        for ((label, screen) in screens) {
            val before = generation()
            click(label)
            assertEquals(label, screen, activity.screen)
            assertTrue(label, generation() > before)
        }
        open("分类")
        // The type chooser loads its choices asynchronously. Switching to 排行 before they arrive
        // must discard them, so no dialog appears.
        button(root, "选择类型").performClick()
        button(root, "排行").performClick()
        waitFor { activity.catalog.name == "排行" && activity.catalog.rows.isNotEmpty() }
        assertEquals(null, ShadowDialog.getLatestDialog())
    }

    @Test
    fun recommendAppendsPagesWithoutDuplicatesAndRestoresFocusOnReturn() {
        start()
        waitFor { activity.catalog.rows.size == 6 }
        // The first page holds 6 cards, and focusing card 3 loads the next page, giving 12 cards
        // with distinct ids.
        card(3).requestFocus()
        waitFor { activity.catalog.rows.size == 12 }
        assertEquals(12, activity.catalogGrid!!.adapter!!.itemCount)
        assertEquals(12, activity.catalog.rows.map { it.id }.distinct().size)
        card(8).performClick()
        waitFor { activity.screen == MainActivity.Screen.PLAYER }
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        // Back from the player must restore focus to the card that started playback, with the list
        // left at 12 rows.
        waitFor { activity.screen == MainActivity.Screen.CATALOG && activity.catalogGrid?.findViewHolderForAdapterPosition(8)?.itemView?.hasFocus() == true }
        assertEquals(12, activity.catalog.rows.size)
    }

    @Test
    fun categoryChoosesTypeAndTag() {
        start()
        open("分类")
        assertEquals("分类 · 真人剧", activity.catalog.title)
        assertTrue(activity.catalog.rows.all { it.contentType == "real-drama" })
        pick("选择类型", "漫剧")
        waitFor { activity.catalog.title == "分类 · 漫剧" && activity.catalog.rows.isNotEmpty() }
        // Sorting makes the check independent of the order the rows arrive in.
        assertEquals(listOf("2003", "2001", "2002").sorted(), activity.catalog.rows.map { it.id }.sorted())
        pick("选择标签", "校园")
        waitFor { activity.catalog.title == "分类 · 漫剧 · 校园" && activity.catalog.rows.isNotEmpty() }
        assertEquals(setOf("2002", "2003"), activity.catalog.rows.map { it.id }.toSet())
    }

    @Test
    fun rankShowsRankedCardsWithTopBadges() {
        start()
        open("排行")
        assertEquals("排行 · 热播榜", activity.catalog.title)
        assertEquals("1001", activity.catalog.rows.first().id)
        assertTrue(shownTexts(card(1)).contains("Top 2"))
        pick("选择榜单", "好评榜")
        waitFor { activity.catalog.title == "排行 · 好评榜" && activity.catalog.rows.isNotEmpty() }
        assertEquals("1004", activity.catalog.rows.first().id)
        assertTrue(shownTexts(card(0)).contains("Top 1"))
    }

    @Test
    fun historyShowsProgressAndRefreshesWhileShown() {
        start()
        val series = Series("1002", "总裁的契约甜妻", contentType = "real-drama")
        activity.history.begin(Bridge.origin, series)
        activity.history.save(Progress(series, "1002e4", 4, 30_000, 60_000, false, 0))
        open("历史")
        assertTrue(shownTexts(card(0)).contains("看到第 4 集"))
        // 30_000 of 60_000 ms is half way, which the bar reports as 500.
        assertEquals(500, views(card(0)).filterIsInstance<ProgressBar>().single().progress)
        val other = Series("2001", "仙途漫漫", contentType = "comic-drama")
        activity.history.begin(Bridge.origin, other)
        activity.history.save(Progress(other, "2001e2", 2, 6_000, 60_000, false, 0))
        // The second save happens while history is shown. The screen must refresh by itself,
        // newest first, and the slower wait step gives that refresh time.
        waitFor(stepMs = 1_000) { activity.catalog.rows.size == 2 }
        assertEquals(listOf("2001", "1002"), activity.historyRows.map { it.series.id })
        assertFalse(activity.catalog.rows.isEmpty())
    }

    @Test
    fun searchShowsResultsAndKeepsRecentSearches() {
        start()
        click("搜索")
        // A second click on 搜索 submits an empty query, which is refused with a toast.
        click("搜索")
        assertEquals("请输入要搜索的内容", toast())
        // Surrounding spaces are trimmed from both the shown title and the saved recent search.
        inputs().single().setText("  战神 ")
        click("搜索")
        waitFor { activity.catalog.title == "搜索：战神" && activity.catalog.rows.isNotEmpty() }
        assertEquals(setOf("1003", "1006"), activity.catalog.rows.map { it.id }.toSet())
        assertEquals(listOf("战神"), activity.store.searches())
        key(activity, KeyEvent.KEYCODE_BACK)
        assertEquals(MainActivity.Screen.SEARCH, activity.screen)
        // The saved search appears as a button that runs the query again.
        button(root, "战神").performClick()
        waitFor { activity.catalog.title == "搜索：战神" && activity.catalog.rows.size == 2 }
    }

    @Test
    fun detailShowsGroupsResumesPlaysAndTogglesTheFavourite() {
        start()
        // Saved progress at episode 60 makes the detail page offer 继续观看 and focus the 60 button.
        activity.store.saveProgress(Progress(Series("1001", "重生之逆袭人生"), "1001e60", 60, 42_000, 60_000, false, 0))
        open("分类")
        card(0).performClick()
        waitFor { activity.screen == MainActivity.Screen.DETAIL && shownTexts(root).contains("继续观看") }
        assertTrue(shownTexts(root).containsAll(listOf("1—50 集", "51—100 集", "101—120 集", "热播榜 No.1 · 逆袭 · 家庭")))
        assertTrue(button(root, "60").isFocused)
        click("追剧")
        assertTrue(button(root, "已追剧").isFocused)
        assertTrue(activity.store.isFavorite("1001"))
        click("继续观看")
        waitFor { activity.screen == MainActivity.Screen.PLAYER && shownTexts(root).contains("第 60 集") }
        key(activity, KeyEvent.KEYCODE_BACK)
        waitFor { activity.screen == MainActivity.Screen.DETAIL && shownTexts(root).contains("继续观看") }
        // Choosing the 101—120 group replaces the shown episode buttons, so 60 disappears.
        click("101—120 集")
        assertTrue(shownTexts(root).contains("120") && !shownTexts(root).contains("60"))
        click("120")
        waitFor { activity.screen == MainActivity.Screen.PLAYER && shownTexts(root).contains("第 120 集") }
        key(activity, KeyEvent.KEYCODE_BACK)
        waitFor { activity.screen == MainActivity.Screen.DETAIL && shownTexts(root).contains("继续观看") }
        key(activity, KeyEvent.KEYCODE_BACK)
        assertEquals("分类", activity.catalog.name)
        open("追剧")
        assertEquals(listOf("1001"), activity.catalog.rows.map { it.id })
    }

    @Test
    fun loadChoicesLeavesACatalogThatChangedMeanwhileAlone() {
        start()
        open("分类")
        val category = activity.catalog
        val generation = (1L..1000).first { activity.navigationGeneration.isCurrent(it) }
        open("排行")
        // The catalog and generation captured before opening 排行 are stale, so the loaded choices
        // show no dialog.
        runBlocking { loadChoicesTask({ listOf("x" to "X") }, activity, category, generation, "选择") {} }
        assertEquals(null, ShadowDialog.getLatestDialog())
        // Even with a stale generation, a failure is still reported as a toast.
        runBlocking { loadChoicesTask({ error("加载标签失败") }, activity, activity.catalog, generation, "选择") {} }
        assertEquals("加载标签失败", toast())
    }
}
