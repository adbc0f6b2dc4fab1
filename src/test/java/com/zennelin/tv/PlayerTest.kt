/*
 * Drives the player screen end to end under Robolectric. Each test starts the activity against a
 * backend, opens a catalog card, then acts through on-screen clicks, remote key events and direct
 * calls on the activity's store. The helpers find the one PlayerOverlay and EpisodeDrawerView in
 * the view tree and shadow the activity's private MediaPlayer, so they work only once playback has
 * begun. Assertions check overlay texts, the media data source URL, stored history and settings,
 * and the saved recommendation signal.
 */
package com.zennelin.tv

import android.app.AlertDialog
import android.view.KeyEvent
import android.view.View
import com.zennelin.tv.ui.EpisodeDrawerView
import com.zennelin.tv.ui.PlayerOverlay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class PlayerTest : AppTest() {
    /**
     * Each getter walks the view tree again on every read. single() fails if the view is missing
     * or appears twice, so these getters work only while the player is shown.
     */
    private val overlay get() = views(root).filterIsInstance<PlayerOverlay>().single()
    private val drawer get() = views(root).filterIsInstance<EpisodeDrawerView>().single()
    /**
     * Reads the activity's private field named player by reflection and wraps it in its
     * Robolectric shadow. The shadow exposes the data source and raw position that the tests
     * compare.
     */
    private val media get() = shadowOf(activity.field<android.media.MediaPlayer>("player"))

    /**
     * Starts the app only if no earlier call has. It waits until the catalog holds more than index
     * rows, then clicks that card. It returns once the play button shows the pause label, which
     * means playback has begun.
     */
    private fun playCard(index: Int, backend: String = Bridge.origin) {
        if (!started) start(backend)
        waitFor { activity.catalog.rows.size > index }
        activity.catalogGrid!!.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        waitFor { overlay.playButton.text == "暂停" }
    }

    /**
     * Waits until the badge shows the given episode and the button shows the pause label. For
     * example, playing(2) waits for the episode-2 badge text.
     */
    private fun playing(episode: Int) = waitFor { overlay.episodeBadge.text == "第 $episode 集" && overlay.playButton.text == "暂停" }

    @Test
    fun playsTheChosenQualityAndSavesProgressOfTheEpisodeHeld() {
        start()
        // The quality is set before the card is clicked, so the first stream URL already carries
        // quality=720P.
        activity.store.quality = "720P"
        playCard(0)
        assertEquals(MainActivity.Screen.PLAYER, activity.screen)
        assertEquals("720P", overlay.qualityButton.text)
        assertEquals(DataSource.toDataSource("${Bridge.origin}/api/episodes/1001e1/stream?seriesId=1001&quality=720P"), media.dataSource)
        // Polls once a second, since progress is written only after playback has run for a while.
        waitFor(stepMs = 1_000) { activity.store.history().isNotEmpty() }
        assertEquals("1001e1", activity.store.history().single().episodeId)
        click("下一集")
        playing(2)
        // single() expects one history entry for the series, so moving on updates that entry to
        // 1001e2 rather than adding a row.
        waitFor(stepMs = 1_000) { activity.store.history().single().episodeId == "1001e2" }
        assertTrue(activity.store.history().single().positionMs > 0)
    }

    @Test
    fun overlayControlsPlaybackFavouriteSpeedQualityAndTime() {
        playCard(0)
        // Waits for the bar to move before reading the time text. The pattern expects a one-minute
        // episode less than ten seconds in.
        waitFor(stepMs = 1_000) { overlay.progressBar.progress > 0 }
        assertTrue(Regex("00:0\\d / 01:00").matches(overlay.timeText.text))
        assertTrue(overlay.timeText.isShown && views(overlay).contains(overlay.progressBar))
        click("暂停")
        assertEquals("继续播放", overlay.playButton.text)
        assertTrue(!media.isReallyPlaying)
        click("继续播放")
        assertTrue(media.isReallyPlaying)
        click("♥ 追剧")
        assertEquals("♥ 已追剧", overlay.favButton.text)
        assertTrue(activity.store.isFavorite("1001"))
        // One press steps the speed from 1.0x to 1.25x and stores it.
        click("1.0x")
        assertEquals("1.25x", overlay.speedButton.text)
        assertEquals(1.25f, activity.store.speed)
        click("1080P")
        // The quality button opens a list dialog. Item 2 is the entry that leads to a 480P stream,
        // and picking it restarts playback with that quality and stores it.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        shadowOf(dialog).clickOnItem(2)
        waitFor { overlay.playButton.text == "暂停" && media.dataSource == DataSource.toDataSource("${Bridge.origin}/api/episodes/1001e1/stream?seriesId=1001&quality=480P") }
        assertEquals("480P", activity.store.quality)
    }

    @Test
    fun episodeDrawerPicksAnEpisodeAndOpensDetail() {
        playCard(0)
        click("合集：重生之逆袭人生 | 全 120 集 >")
        assertEquals(View.VISIBLE, drawer.visibility)
        // For a 120-episode series the drawer opens with 50 buttons.
        assertEquals(50, drawer.drawerButtons.size)
        click("101—120")
        // Rendering a 30-episode detail directly replaces the buttons. Button index 2 is then
        // episode 3, and clicking it plays that episode and hides the drawer.
        drawer.render(Detail(Series("s", "短剧"), (1..30).map { Episode("s$it", it) }), 0)
        assertEquals(30, drawer.drawerButtons.size)
        drawer.drawerButtons[2].performClick()
        playing(3)
        assertEquals(View.GONE, drawer.visibility)
        click("合集：重生之逆袭人生 | 全 120 集 >")
        click("查看详情 >")
        waitFor { activity.screen == MainActivity.Screen.DETAIL && shownTexts(root).contains("重生之逆袭人生") }
    }

    @Test
    fun remoteKeysSeekSwitchEpisodesAndGoBack() {
        playCard(0)
        val before = media.currentPositionRaw
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        // An always-true wait only lets the main looper run the queued seek before the position is
        // read.
        waitFor { true }
        assertTrue(media.currentPositionRaw >= before + 10_000)
        assertTrue(views(root).any { it.isShown && it is android.widget.TextView && it.text.startsWith("快进 10s") })
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        playing(2)
        // A repeated down press (repeat = 1) is ignored, so the playback stays on episode 2. The
        // following up press therefore returns to episode 1.
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN, repeat = 1)
        key(activity, KeyEvent.KEYCODE_DPAD_UP)
        playing(1)
        click("合集：重生之逆袭人生 | 全 120 集 >")
        // Back presses unwind in layers. The first closes the drawer, the second clears overlay
        // focus, and the third leaves the player for the catalog.
        key(activity, KeyEvent.KEYCODE_BACK)
        assertEquals(View.GONE, drawer.visibility)
        assertEquals(MainActivity.Screen.PLAYER, activity.screen)
        key(activity, KeyEvent.KEYCODE_BACK)
        assertEquals(null, overlay.findFocus())
        key(activity, KeyEvent.KEYCODE_BACK)
        waitFor { activity.screen == MainActivity.Screen.CATALOG }
    }

    @Test
    fun episodeEndPlaysTheNextEpisodeThenTheRelatedCatalog() {
        start()
        // Seeded progress on episode 9 makes the detail screen offer to continue. Playback then
        // starts at episode 9, close to the series end.
        activity.store.saveProgress(Progress(Series("3003", "幻境之门"), "3003e9", 9, 0, 0, false, 0))
        click("搜索")
        views(root).filterIsInstance<android.widget.EditText>().single().setText("幻境")
        click("搜索")
        waitFor { activity.catalog.rows.isNotEmpty() }
        activity.catalogGrid!!.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor { activity.screen == MainActivity.Screen.DETAIL && shownTexts(root).contains("继续观看") }
        click("继续观看")
        playing(9)
        // After episode 9 ends, episode 10 plays. After that ends outside the feed, a related
        // catalog opens, titled after the series and without the series itself.
        waitFor(stepMs = 1_000) { overlay.episodeBadge.text == "第 10 集" }
        waitFor(stepMs = 1_000) { activity.screen == MainActivity.Screen.CATALOG && activity.catalog.rows.isNotEmpty() }
        assertEquals("《幻境之门》的相关推荐", activity.catalog.title)
        assertTrue(activity.catalog.rows.none { it.id == "3003" })
    }

    @Test
    fun theFeedPlaysTheNextSeriesAndAppendsTheNextRecommendPage() {
        start()
        // Progress saved on episode 30 makes card 5 resume there. When it ends in the feed, the
        // next series is announced and played, 1004 is marked completed, and the catalog grows to
        // 12 rows.
        activity.store.saveProgress(Progress(Series("1004", "消失的第七天"), "1004e30", 30, 0, 0, false, 0))
        playCard(5)
        assertEquals("第 30 集", overlay.episodeBadge.text)
        waitFor(stepMs = 1_000) { shownTexts(root).contains("即将播放：《燃烧吧少年》") }
        waitFor { overlay.infoTitle.text == "@燃烧吧少年" }
        assertEquals(12, activity.catalog.rows.size)
        assertTrue(activity.store.progress("1004")!!.completed)
    }

    @Test
    fun leavingASeriesSavesItsRecommendationSignals() {
        playCard(0)
        // Playback runs until the bar reaches 50, then the next-episode click leaves episode 1
        // early. Leaving the player writes one recommendation row: two exposures, one skip and at
        // least 3 seconds of watch time.
        waitFor(stepMs = 1_000) { overlay.progressBar.progress >= 50 }
        click("下一集")
        playing(2)
        key(activity, KeyEvent.KEYCODE_BACK)
        waitFor { activity.screen == MainActivity.Screen.CATALOG }
        val signal = TvLibrary.get(activity).rows("recommendation").single().getJSONObject("value")
        assertEquals("1001", signal.getString("seriesId"))
        assertEquals(2, signal.getInt("exposures"))
        assertEquals(1, signal.getInt("skips"))
        assertTrue(signal.getLong("watchMs") >= 3_000)
    }

    @Test
    fun prefetchWarmsTheNextEpisodeThroughTheBuiltInContent() {
        // An empty backend routes playback through the built-in content service. The test waits up
        // to 30 seconds for the service's network byte count, parsed from its stats text, to reach
        // 4 MiB (4 shl 20) through prefetching.
        playCard(0, backend = "")
        val service = activity.field<LocalContentService>("localService")
        waitFor(30_000, stepMs = 1_000) { Regex("networkBytes=(\\d+)").find(service.stats())!!.groupValues[1].toLong() >= 4L shl 20 }
    }
}
