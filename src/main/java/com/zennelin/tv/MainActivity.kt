/*
 * A single activity that runs a TV catalog and short-drama player with views built in code. A
 * header of nav buttons and a content frame sit under a full-screen player layer, and only one of
 * the two is visible at a time. Each screen change goes through navigate, which cancels the
 * previous screen's coroutines and takes a new generation so late results are dropped. The back
 * stack holds closures that rebuild earlier screens. While the player is shown, a one-second tick
 * updates the overlay, saves progress every fifth tick and hands prefetch plans to the prefetcher;
 * the recommend feed moves on to the next series when one ends.
 */
package com.zennelin.tv

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Bundle
import android.os.Parcelable
import android.os.SystemClock
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zennelin.tv.ui.DetailScreenView
import com.zennelin.tv.ui.EpisodeDrawerView
import com.zennelin.tv.ui.PlayerOverlay
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Every coroutine here runs in a MainScope, so all fields below are read and written on the main
 * thread and need no locking.
 */
class MainActivity : Activity() {
    /**
     * The current value decides which back closure backTo builds and whether navigating away must
     * first tear down the player.
     */
    enum class Screen { CATALOG, SEARCH, DETAIL, PLAYER, SETTINGS }

    /**
     * A list of series on screen: its header entry, the rail beside the grid, and its pages.
     * [more] fetches a page; [open] runs when a card is picked.
     */
    inner class Catalog(
        val name: String,
        var title: String,
        val more: suspend (page: Int) -> List<Series>,
        val paged: Boolean = true,
        val isRank: Boolean = false,
        val subtitle: (Series) -> String = { it.badge },
        val progress: (Series) -> Float? = { null },
        val open: (Catalog, Int) -> Unit = { catalog, index -> openDetail(catalog.rows[index]) },
    ) {
        // Label and action pairs, shown as buttons in the left column of renderCatalog; empty for
        // catalogs with no choices.
        var rail: List<Pair<String, () -> Unit>> = emptyList()
        // Replaced only as a whole list through setRows; appendNextPage builds the merged list and
        // also hands only the new tail to the live adapter.
        var rows: List<Series> = emptyList()
            private set
        // Number of the last page fetched: 0 until openCatalog's first load succeeds, then 1, then
        // raised by appendNextPage.
        var page = 0
        // Int.MAX_VALUE means the end is unknown; the category fetch sets it from totalPages, and
        // an empty page sets it to that page's number.
        var lastPage = Int.MAX_VALUE
        // Set while a fetch is running, so cardFocused starts at most one page fetch at a time;
        // renderCatalog also uses it to pick between the loading text and the empty text.
        var loading = false

        fun setRows(items: List<Series>) { rows = items }
    }

    lateinit var store: TvStore
    internal lateinit var history: HistorySync
    /**
     * Assigned by openCatalog and reshowCatalog; onCreate ends in showRecommend, so it is set
     * before any key can reach backTo.
     */
    lateinit var catalog: Catalog
    /**
     * Each navigate takes next(); async work keeps the value it started with and applies its
     * result only while isCurrent still accepts it.
     */
    val navigationGeneration = GenerationGuard()
    var screen = Screen.CATALOG
    var catalogGrid: RecyclerView? = null
    /**
     * Saved grid scroll state that renderCatalog restores once and then clears; openCatalog resets
     * it so a new catalog starts at the top.
     */
    var catalogScroll: Parcelable? = null
    /**
     * Passed both to history.list and to the history ticker, so the listing and its refresh use
     * the same source.
     */
    var historySource = "all"
    /**
     * Filled as a side effect of the history catalog's fetch; its subtitle and progress lambdas
     * look rows up here by series id.
     */
    var historyRows: List<Progress> = emptyList()
    /**
     * While non-null, the settings poll does not overwrite the status text with history.status.
     */
    var settingsError: String? = null

    /**
     * Replaced by useBackend whenever the backend address changes.
     */
    private lateinit var repository: TvRepository
    private lateinit var artwork: ArtworkLoader
    private var localService: LocalContentService? = null
    /**
     * Lives as long as the activity and is not cancelled by navigation; only onDestroy cancels it.
     */
    private val scope = MainScope()
    /**
     * Cancelled and replaced on every navigate, which stops tickers and fetches that belong to the
     * screen being left.
     */
    private var screenScope = MainScope()
    private var screenGeneration = 0L
    /**
     * Each entry rebuilds an earlier screen with push=false; goBack pops and runs the last one.
     */
    private val backStack = ArrayDeque<() -> Unit>()
    /**
     * Card to refocus when a catalog is rendered again; set on card focus and on pick, and
     * captured by backTo.
     */
    private var lastSeriesId: String? = null
    /**
     * A fresh random id for each visit to 推荐; it goes to both the recommend fetch and
     * saveRecommendation so stats are grouped by visit.
     */
    private var recommendSession = ""
    /**
     * Key-to-display-name cache filled from type, tag and rank fetches and read when catalog
     * titles are built.
     */
    private val choiceNames = mutableMapOf<String, String>()
    /**
     * This and the next two fields keep the last chosen type, tag and rank, so the header buttons
     * reopen them; blank means the first option from the server is used.
     */
    private var categoryType = ""
    private var categoryTag = ""
    private var rankType = ""
    private var lastQuery = ""
    // The series of the detail screen, to return to it.
    private var detailSeries: Series? = null

    private lateinit var page: LinearLayout
    private lateinit var content: FrameLayout
    private val navButtons = mutableListOf<Button>()
    private val railButtons = mutableListOf<Button>()

    // Player
    private val player = MediaPlayer()
    /**
     * Holds the tick loop, feed detail fetches and quality lookups; leavePlayer cancels and
     * replaces it.
     */
    private var playerScope = MainScope()
    private lateinit var playerLayer: FrameLayout
    private lateinit var overlay: PlayerOverlay
    private lateinit var drawer: EpisodeDrawerView
    private lateinit var seekHud: TextView
    private lateinit var switchHint: TextView
    /**
     * The enabled lambda reads the store on each call, so the settings toggle takes effect without
     * rebuilding the prefetcher.
     */
    private val prefetchConfig = PrefetchConfig(enabled = { store.prefetchEnabled })
    private val planner = PrefetchPlanner(prefetchConfig)
    private lateinit var prefetcher: StreamPrefetcher
    private var playing: Detail? = null
    private var playingIndex = 0
    /**
     * The episode last asked for; a quality fetch that returns after the user has moved on
     * compares against this and stops.
     */
    private var expectedEpisodeId = ""
    /**
     * The episode whose stream is loaded in the player; saveProgress writes only when
     * canSaveProgress accepts this pair of ids.
     */
    private var mediaEpisodeId: String? = null
    /**
     * True only between onPrepared and the next reset; position, duration, seek and speed calls
     * are skipped while it is false.
     */
    private var prepared = false
    private var qualities: List<Quality> = emptyList()
    /**
     * Non-null only while the recommend feed is playing; this makes episodeEnded and the prefetch
     * snapshot treat playback as a feed.
     */
    private var feedCatalog: Catalog? = null
    private var feed: List<Series> = emptyList()
    /**
     * Index into feed of the series being played, or -1 outside the feed.
     */
    private var feedIndex = -1
    /**
     * Collects watch time for the current series; finishWatch records it and clears it.
     */
    private var watch: RecommendationWatch? = null
    /**
     * Number of play calls for the current series; play resets it when the series changes.
     */
    private var exposures = 0
    private var skips = 0
    private var watchCompleted = false
    /**
     * Counts ticks so that every fifth one saves progress, roughly every five seconds.
     */
    private var ticks = 0
    private var hideHud: Runnable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The store and history come first, because useBackend reads the saved base URL and the
        // prefetcher's lambdas read the repository and store later.
        store = TvStore(this)
        history = HistorySync.get(this)
        useBackend(store.baseUrl)
        artwork = ArtworkLoader()
        // The origin and quality are lambdas, so the prefetcher follows later backend and quality
        // changes.
        prefetcher = StreamPrefetcher(HttpPrefetchTransport({ repository.contentOrigin() }, prefetchConfig), prefetchConfig, planner, { store.quality })
        val root = FrameLayout(this).apply { setBackgroundColor(TvUi.BACKGROUND) }
        page = TvUi.column(this)
        page.addView(buildHeader(), LinearLayout.LayoutParams(MATCH_PARENT, dimen(R.dimen.header_height)))
        content = FrameLayout(this)
        page.addView(content, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        root.addView(page, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Added after the page so the player layer is drawn on top of it; only its visibility
        // switches between the two.
        root.addView(buildPlayer(), FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        setContentView(root)
        // With a blank address the built-in content is used, and no old server history needs
        // importing.
        if (store.baseUrl.isNotBlank()) migrateHistory()
        // Opens the first screen and assigns catalog, which backTo needs before any key is
        // handled.
        showRecommend()
    }

    override fun onResume() {
        super.onResume()
        history.foreground(true)
    }

    override fun onPause() {
        super.onPause()
        history.foreground(false)
        // Pauses only media that is actually playing, and closes the watch interval so time in the
        // background is not counted.
        if (screen == Screen.PLAYER && prepared && player.isPlaying) {
            player.pause()
            watch?.update(SystemClock.elapsedRealtime(), false)
            overlay.playButton.text = "继续播放"
        }
        // Runs on every pause, and returns early when nothing is playing or prepared.
        saveProgress(false)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        localService?.onTrimMemory(level)
    }

    override fun onDestroy() {
        // Runs before release so progress and watch stats are written while the player still
        // answers position queries.
        leavePlayer()
        scope.cancel()
        screenScope.cancel()
        prefetcher.close()
        player.release()
        localService?.close()
        super.onDestroy()
    }

    // ---- shared pieces ----

    fun choice(title: String, items: List<String>, onPick: (Int) -> Unit) {
        // which is the index of the picked item in items, and is passed to onPick unchanged.
        AlertDialog.Builder(this).setTitle(title).setItems(items.toTypedArray()) { _, which -> onPick(which) }.show()
    }

    fun message(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    private fun dimen(id: Int) = TvUi.dimen(this, id)

    /** Imports the backend's old server history once; a failure is tried again at the next start. */
    private fun migrateHistory() {
        // Runs in the activity-wide scope so navigation does not cancel it; cancellation is
        // rethrown so the coroutine still stops, and other errors are dropped.
        scope.launch {
            try { history.migrate(store) } catch (failure: CancellationException) { throw failure } catch (_: Exception) {}
        }
    }

    /** A backend address, or blank for the built-in content served by [LocalContentService]. */
    private fun useBackend(baseUrl: String) {
        // Reuses a running local service instead of starting a second one; a real backend closes
        // it and clears the field.
        if (baseUrl.isBlank()) {
            val service = localService ?: LocalContentService(this).also { localService = it }
            repository = TvRepository(service.baseUrl)
        } else {
            localService?.close()
            localService = null
            repository = TvRepository(baseUrl)
        }
    }

    private fun input(value: String, hint: String) = EditText(this).apply {
        setText(value)
        this.hint = hint
        isSingleLine = true
        textSize = 16f
        setTextColor(TvUi.TEXT_WHITE)
        setHintTextColor(TvUi.TEXT_DIM)
        background = TvUi.surface(TvUi.PANEL, TvUi.BORDER_SUBTLE)
        setPadding(dimen(R.dimen.settings_input_pad_h), dimen(R.dimen.settings_input_pad_v), dimen(R.dimen.settings_input_pad_h), dimen(R.dimen.settings_input_pad_v))
    }

    /**
     * Each screen replaces the whole content frame; the header stays.
     */
    private fun setContent(view: View) {
        content.removeAllViews()
        content.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    private fun buildHeader(): View {
        val header = TvUi.row(this).apply {
            setPadding(dimen(R.dimen.header_padding_h), dimen(R.dimen.header_padding_v), dimen(R.dimen.header_padding_h), dimen(R.dimen.header_padding_v))
            background = TvUi.scrimTop()
        }
        header.addView(TvUi.logoIcon(this), LinearLayout.LayoutParams(dimen(R.dimen.brand_logo_size), dimen(R.dimen.brand_logo_size)).apply { marginEnd = dimen(R.dimen.brand_margin_end) })
        header.addView(TvUi.title(this, "短剧 TV"), LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginEnd = dimen(R.dimen.brand_margin_end) })
        // 分类 and 排行 reopen with the remembered type or rank, while 搜索 always opens with an empty
        // query.
        listOf<Pair<String, () -> Unit>>(
            "推荐" to ::showRecommend, "分类" to { showCategory(categoryType, categoryTag) }, "排行" to { showRank(rankType) },
            "搜索" to { showSearch("") }, "追剧" to ::showFavorites, "历史" to ::showHistory, "设置" to ::showSettings,
        ).forEach { (label, action) ->
            val button = TvUi.pillButton(this, label) { action() }.apply {
                minHeight = dimen(R.dimen.nav_button_min_height)
                setPadding(dimen(R.dimen.nav_button_pad_h), dimen(R.dimen.nav_button_pad_v), dimen(R.dimen.nav_button_pad_h), dimen(R.dimen.nav_button_pad_v))
            }
            // Kept so renderCatalog can move focus back to a header button by its label.
            navButtons += button
            header.addView(button, LinearLayout.LayoutParams(WRAP_CONTENT, dimen(R.dimen.nav_button_height)).apply { marginEnd = dimen(R.dimen.nav_button_margin_end) })
        }
        return header
    }

    /**
     * Every navigation takes a new generation, so that late results of the screen before are
     * dropped; its running work is cancelled too. [push] keeps the way back to the current screen.
     */
    private fun navigate(to: Screen, push: Boolean): Long {
        // Built before screen changes, because backTo reads the current screen and catalog.
        val back = if (push) backTo() else null
        // The player is torn down only when leaving it; a player-to-player navigate is not done,
        // because enterPlayer returns early.
        if (screen == Screen.PLAYER && to != Screen.PLAYER) leavePlayer()
        // A non-push navigation starts a new path and drops the whole way back.
        if (!push) backStack.clear() else back?.let(backStack::addLast)
        screenScope.cancel()
        screenScope = MainScope()
        screen = to
        screenGeneration = navigationGeneration.next()
        // Callers keep this value and later compare it with isCurrent before applying async
        // results.
        return screenGeneration
    }

    private fun backTo(): (() -> Unit)? = when (screen) {
        // Captures the Catalog object and the focused id, so back shows the same rows without
        // refetching and refocuses that card.
        Screen.CATALOG -> catalog.let { shown -> val id = lastSeriesId; { reshowCatalog(shown, id) } }
        // Refetches the detail when run, and does nothing when no series has been opened.
        Screen.DETAIL -> detailSeries?.let { series -> { openDetail(series, false) } }
        Screen.SEARCH -> lastQuery.let { query -> { showSearch(query) } }
        Screen.SETTINGS -> { { showSettings() } }
        // The player is never put on the stack; enterPlayer pushes the screen it was entered from
        // instead.
        Screen.PLAYER -> null
    }

    /**
     * After leavePlayer the screen field still reads PLAYER, so the check on the empty stack below
     * still sees it.
     */
    private fun goBack(): Boolean {
        if (screen == Screen.PLAYER) leavePlayer()
        // With nothing to restore, the player goes to 推荐; elsewhere false lets the system handle
        // back, for example by closing the activity.
        val restore = backStack.removeLastOrNull() ?: return if (screen == Screen.PLAYER) { showRecommend(); true } else false
        // Restoring keeps the rest of the way back.
        val rest = backStack.toList()
        restore()
        backStack.clear()
        backStack.addAll(rest)
        return true
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events are handled here; key-up and other actions fall through to the
        // default dispatch.
        if (event.action == KeyEvent.ACTION_DOWN) {
            // The player sees keys before back handling, so it can first unfocus a control or
            // close the drawer.
            if (screen == Screen.PLAYER && playerKey(event)) return true
            if (event.keyCode == KeyEvent.KEYCODE_BACK && goBack()) return true
        }
        return super.dispatchKeyEvent(event)
    }

    @Deprecated("Kept for remotes that deliver back this way")
    override fun onBackPressed() {
        // Falls back to the default behaviour when goBack has nothing to restore.
        if (!goBack()) super.onBackPressed()
    }

    // ---- catalogs ----

    private fun showRecommend() {
        // The session is copied into a local so this catalog's fetches keep it, even after a later
        // visit makes a new one.
        recommendSession = UUID.randomUUID().toString()
        val session = recommendSession
        openCatalog(Catalog("推荐", "为你推荐", { page -> repository.recommend(page, session) }, open = { shown, index -> startFeed(shown, index) }), false)
    }

    private fun showFavorites() {
        // Unpaged: only page 1 is fetched, and the page number passed in is ignored.
        openCatalog(Catalog("追剧", "我的追剧", { store.favorites() }, paged = false), false)
    }

    private fun showHistory() {
        // Example progress: positionMs 30000 of durationMs 120000 gives 0.25; a zero duration
        // gives 0f, and a series with no history row gives null.
        val shown = Catalog("历史", "观看历史", { history.list(store.baseUrl, historySource).also { historyRows = it }.map { it.series } }, paged = false,
            subtitle = { series -> historyRows.find { it.series.id == series.id }?.let { "看到第 ${it.episodeNumber} 集" } ?: "" },
            progress = { series -> historyRows.find { it.series.id == series.id }?.let { if (it.durationMs > 0) it.positionMs.toFloat() / it.durationMs else 0f } })
        openCatalog(shown, false)
        tickHistory(shown)
    }

    /** The history catalog refreshes itself while it is shown. */
    private fun tickHistory(shown: Catalog) {
        // Tied to screenScope, so any navigation stops it; reshowCatalog starts it again when 历史
        // is shown again.
        screenScope.launch {
            while (true) {
                delay(5_000)
                refreshTickerCatalog(this@MainActivity, historySource, shown)
            }
        }
    }

    private fun showCategory(type: String, tag: String) {
        // lateinit because the fetch lambda sets the title and lastPage on the catalog it belongs
        // to.
        lateinit var shown: Catalog
        // The lambda reads categoryType and categoryTag when it runs, not when it is built; they
        // are assigned below before openCatalog starts the first fetch.
        shown = Catalog("分类", "分类", { page ->
            if (categoryType.isBlank()) categoryType = repository.categoryTypes().onEach { choiceNames[it.first] = it.second }.first().first
            shown.title = "分类 · ${choiceNames[categoryType] ?: categoryType}${if (categoryTag.isBlank()) "" else " · ${choiceNames[categoryTag] ?: categoryTag}"}"
            // Page count comes from the response, so paging stops at totalPages and not only on an
            // empty page.
            repository.categoryPage(categoryType, categoryTag, page).also { shown.lastPage = it.totalPages }.items
        })
        categoryType = type
        categoryTag = tag
        // Picking a type reopens the category with a blank tag; the tag chooser uses "real-drama"
        // while no type is set.
        shown.rail = listOf(
            "选择类型" to { chooser(shown, "选择类型", { repository.categoryTypes() }) { showCategory(it, "") } },
            "选择标签" to { chooser(shown, "选择标签", { repository.categoryTags(categoryType.ifBlank { "real-drama" }) }) { showCategory(categoryType, it) } },
        )
        openCatalog(shown, false)
    }

    private fun showRank(type: String) {
        lateinit var shown: Catalog
        // Like the category, but rank returns a bare list, so paging stops only when a page comes
        // back empty.
        shown = Catalog("排行", "排行", { page ->
            if (rankType.isBlank()) rankType = repository.rankTypes().onEach { choiceNames[it.first] = it.second }.first().first
            shown.title = "排行 · ${choiceNames[rankType] ?: rankType}"
            repository.rank(rankType, page)
        }, isRank = true)
        rankType = type
        shown.rail = listOf("选择榜单" to { chooser(shown, "选择榜单", { repository.rankTypes() }) { showRank(it) } })
        openCatalog(shown, false)
    }

    private fun chooser(source: Catalog, title: String, fetch: suspend () -> List<Pair<String, String>>, selected: (String) -> Unit) {
        // Captured before launching, so loadChoicesTask can tell if the screen changed while the
        // choices were loading.
        val generation = screenGeneration
        screenScope.launch {
            loadChoicesTask({ fetch().onEach { choiceNames[it.first] = it.second } }, this@MainActivity, source, generation, title, selected)
        }
    }

    /**
     * push is true for search results and related lists, so back returns to where they were
     * opened.
     */
    private fun openCatalog(shown: Catalog, push: Boolean) {
        val generation = navigate(Screen.CATALOG, push)
        catalog = shown
        catalogScroll = null
        lastSeriesId = null
        // Rendered first with loading set, so the grid area shows the loading text until page 1
        // arrives.
        shown.loading = true
        renderCatalog(null)
        screenScope.launch {
            try {
                val rows = shown.more(1)
                // A stale result is dropped, and page stays 0 in that case.
                if (!navigationGeneration.isCurrent(generation)) return@launch
                shown.page = 1
                shown.setRows(rows)
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                if (navigationGeneration.isCurrent(generation)) message(failure.message ?: "加载失败")
            }
            // Cleared even when stale, because the Catalog may still be reached through the back
            // stack.
            shown.loading = false
            // Render only if this navigation is still current; otherwise the newer screen owns the
            // content frame.
            if (navigationGeneration.isCurrent(generation)) renderCatalog(null)
        }
    }

    /**
     * No fetch: the catalog keeps its rows, page and lastPage from before.
     */
    private fun reshowCatalog(shown: Catalog, focusId: String?) {
        navigate(Screen.CATALOG, false)
        catalog = shown
        lastSeriesId = focusId
        renderCatalog(null)
        if (shown.name == "历史") tickHistory(shown)
    }

    /**
     * column, when given, is the label of a rail or header button to focus instead of a card.
     */
    fun renderCatalog(column: String?) {
        val shown = catalog
        val body = TvUi.row(this).apply { gravity = Gravity.TOP }
        val rail = TvUi.column(this).apply {
            val pad = dimen(R.dimen.catalog_rail_pad)
            setPadding(pad, pad, pad, pad)
        }
        rail.addView(TvUi.text(this, shown.title).apply { setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.catalog_rail_label_text).toFloat()); setTextColor(TvUi.TEXT_MUTED) })
        railButtons.clear()
        shown.rail.forEach { (label, action) ->
            val button = TvUi.button(this, label) { action() }.apply { setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, dimen(R.dimen.catalog_rail_btn_text).toFloat()) }
            railButtons += button
            rail.addView(button, LinearLayout.LayoutParams(MATCH_PARENT, dimen(R.dimen.catalog_rail_btn_height)).apply { topMargin = dimen(R.dimen.catalog_rail_gap) })
        }
        body.addView(rail, LinearLayout.LayoutParams(dimen(R.dimen.catalog_rail_width), MATCH_PARENT))
        // No grid exists in this case, so catalogGrid is nulled and appendNextPage skips the
        // adapter update.
        if (shown.rows.isEmpty()) {
            catalogGrid = null
            body.addView(TvUi.text(this, if (shown.loading) "加载中…" else "这里还没有内容", 18f).apply { setTextColor(TvUi.TEXT_MUTED) })
        } else {
            // The index is found by id at the moment of the pick, because rows may have grown; a
            // missing id falls back to 0.
            val adapter = SeriesAdapter(shown.rows, artwork, selected = { series ->
                lastSeriesId = series.id
                shown.open(shown, shown.rows.indexOfFirst { it.id == series.id }.coerceAtLeast(0))
            }, focused = { series -> cardFocused(shown, series) }, subtitle = shown.subtitle, progress = shown.progress, isRank = shown.isRank)
            val grid = RecyclerView(this).apply {
                // Five columns, so the last-five check in cardFocused comes down to focus on about
                // the last row.
                layoutManager = GridLayoutManager(this@MainActivity, 5)
                this.adapter = adapter
                clipToPadding = false
            }
            // Restored before the grid is attached, so the first layout already uses the saved
            // position.
            catalogScroll?.let { grid.layoutManager?.onRestoreInstanceState(it) }
            catalogScroll = null
            catalogGrid = grid
            body.addView(grid, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))
        }
        setContent(body)
        if (column != null) {
            (railButtons + navButtons).firstOrNull { it.text.toString() == column }?.requestFocus()
            return
        }
        // Focus returns to the card last picked or focused, else the first.
        val grid = catalogGrid ?: return
        // Index of lastSeriesId within the rows, as worked out by restoredIndex.
        val index = PlaybackPolicy.restoredIndex(shown.rows, lastSeriesId)
        grid.scrollToPosition(index)
        // Posted, because the view holder exists only after the grid has laid out.
        grid.post { grid.findViewHolderForAdapterPosition(index)?.itemView?.requestFocus() }
    }

    /** Focus near the end of a paged catalog appends its next page. */
    private fun cardFocused(shown: Catalog, series: Series) {
        // Recorded on focus too, so back and re-render return to this card.
        lastSeriesId = series.id
        val index = shown.rows.indexOfFirst { it.id == series.id }
        // Fetches only for paged catalogs with no fetch running and pages left, when the focused
        // card is among the last five. Example: with 20 rows, index 15 loads and index 14 returns.
        if (!shown.paged || shown.loading || index < shown.rows.size - 5 || shown.page >= shown.lastPage) return
        val generation = screenGeneration
        shown.loading = true
        screenScope.launch {
            try {
                // The page is kept only if the same navigation is current and this catalog is
                // still the one shown.
                appendNextPage(shown) { navigationGeneration.isCurrent(generation) && catalog === shown }
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                message(failure.message ?: "加载失败")
            } finally {
                // In finally, so a failed or cancelled fetch does not block later page loads.
                shown.loading = false
            }
        }
    }

    /** Fetches the catalog's next page and appends what is new; an empty page marks its end. */
    private suspend fun appendNextPage(shown: Catalog, wanted: () -> Boolean = { true }) {
        // Nothing is changed until the fetch returns, so a discarded result leaves page and rows
        // as they were.
        val incoming = shown.more(shown.page + 1)
        if (!wanted()) return
        // Advanced even for an empty page, so the next line can mark that page as the last one.
        shown.page++
        if (incoming.isEmpty()) shown.lastPage = shown.page
        // mergeUnique builds the combined list; the tail past the old row count is what the
        // adapter is given.
        val merged = PlaybackPolicy.mergeUnique(shown.rows, incoming)
        val added = merged.drop(shown.rows.size)
        shown.setRows(merged)
        // Only a catalog that is on screen has a live adapter to update; for a feed catalog used
        // in the player the rows are still stored.
        if (catalog === shown && screen == Screen.CATALOG) (catalogGrid?.adapter as? SeriesAdapter)?.appendRows(added)
    }

    // ---- search ----

    private fun showSearch(query: String) {
        // Not pushed, so opening search from the header drops the back stack.
        navigate(Screen.SEARCH, false)
        val form = TvUi.column(this).apply {
            setPadding(dimen(R.dimen.search_page_pad_h), dimen(R.dimen.search_page_pad_v), dimen(R.dimen.search_page_pad_h), dimen(R.dimen.search_page_pad_v))
        }
        val row = TvUi.row(this)
        val field = input(query, "输入剧名、标签或简介").apply {
            setPadding(dimen(R.dimen.search_input_pad_h), dimen(R.dimen.search_input_pad_v), dimen(R.dimen.search_input_pad_h), dimen(R.dimen.search_input_pad_v))
        }
        row.addView(field, LinearLayout.LayoutParams(0, dimen(R.dimen.search_input_height), 1f))
        row.addView(TvUi.button(this, "搜索") { runSearch(field.text.toString()) }, LinearLayout.LayoutParams(dimen(R.dimen.search_btn_width), dimen(R.dimen.search_btn_height)))
        form.addView(row, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dimen(R.dimen.search_input_margin_bottom) })
        val recent = store.searches()
        if (recent.isNotEmpty()) {
            form.addView(TvUi.text(this, "最近搜索", 16f).apply { setTextColor(TvUi.TEXT_MUTED) })
            val chips = TvUi.row(this)
            // At most eight recent searches become chips, and each runs that search at once.
            recent.take(8).forEach { text -> chips.addView(TvUi.pillButton(this, text) { runSearch(text) }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginEnd = dimen(R.dimen.category_tag_gap) }) }
            form.addView(chips)
        }
        setContent(form)
        field.requestFocus()
    }

    private fun runSearch(raw: String) {
        // Trimmed, so a query of only spaces counts as empty and is not saved.
        val query = raw.trim()
        if (query.isEmpty()) {
            message("请输入要搜索的内容")
            return
        }
        store.saveSearch(query)
        lastQuery = query
        // Pushed while on SEARCH, so back rebuilds the search screen with lastQuery filled in.
        openCatalog(Catalog("搜索", "搜索：$query", { page -> repository.search(query, page) }), true)
    }

    // ---- detail ----

    private fun openDetail(series: Series, push: Boolean = true) {
        // Default push=true; back closures call it with false so restoring does not push it again.
        val generation = navigate(Screen.DETAIL, push)
        detailSeries = series
        setContent(TvUi.text(this, "加载中…", 18f))
        screenScope.launch {
            try {
                val detail = repository.detail(series.id)
                // Progress is looked up by content origin and series id, so each backend keeps its
                // own history.
                val progress = history.progress(repository.contentOrigin(), series.id)
                if (!navigationGeneration.isCurrent(generation)) return@launch
                val resume = PlaybackPolicy.resumeIndex(detail.episodes, progress)
                // Episodes are shown in groups of 50; for example, a resume index of 120 opens
                // group 2. -1 means no episode is focused.
                renderDetail(detail, progress, resume / 50, -1)
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                if (navigationGeneration.isCurrent(generation)) {
                    message(failure.message ?: "加载失败")
                    setContent(TvUi.text(this@MainActivity, failure.message ?: "加载失败", 18f))
                }
            }
        }
    }

    private fun renderDetail(detail: Detail, progress: Progress?, group: Int, focus: Int, focusText: String? = null) {
        val resume = PlaybackPolicy.resumeIndex(detail.episodes, progress)
        // The whole view is rebuilt on a favourite toggle or group change, with progress and group
        // passed through so state carries over.
        val view = DetailScreenView(this, detail, store.isFavorite(detail.series.id), resume, group, focus, artwork,
            onPlayFromStart = { playSeries(detail, 0, 0L) },
            onResumePlay = { playSeries(detail, resume, resumePosition(detail, progress, resume)) },
            onToggleFavorite = {
                val now = store.toggleFavorite(detail.series)
                renderDetail(detail, progress, group, focus, if (now) "已追剧" else "追剧")
            },
            onGroupChanged = { renderDetail(detail, progress, it, 0) },
            onEpisodeSelected = { _, index -> playSeries(detail, index, 0L) })
        setContent(view)
        (focusText?.let { findButton(view, it) } ?: view.focusTargetView)?.requestFocus()
    }

    /**
     * Depth-first search that returns the first button whose text matches exactly.
     */
    private fun findButton(view: View, text: String): Button? = when (view) {
        is Button -> view.takeIf { it.text.toString() == text }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findButton(view.getChildAt(it), text) }
        else -> null
    }

    private fun resumePosition(detail: Detail, progress: Progress?, index: Int) =
        if (progress != null && !progress.completed && progress.episodeId == detail.episodes.getOrNull(index)?.id) progress.positionMs else 0L

    // ---- player ----

    private fun buildPlayer(): View {
        // Focused itself while no control is, so that the remote's keys reach the player.
        playerLayer = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            visibility = View.GONE
            // Focusable so that the remote's keys reach dispatchKeyEvent while no overlay control
            // has focus.
            isFocusable = true
        }
        val surface = SurfaceView(this)
        surface.holder.addCallback(object : SurfaceHolder.Callback {
            // The display is attached and detached with the surface's lifetime, so the player
            // never draws to a destroyed surface.
            override fun surfaceCreated(holder: SurfaceHolder) { player.setDisplay(holder) }
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
            override fun surfaceDestroyed(holder: SurfaceHolder) { player.setDisplay(null) }
        })
        playerLayer.addView(surface, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER))
        playerLayer.addView(View(this).apply { background = TvUi.scrimTop() }, FrameLayout.LayoutParams(MATCH_PARENT, dimen(R.dimen.scrim_top_height), Gravity.TOP))
        playerLayer.addView(View(this).apply { background = TvUi.scrimBottom() }, FrameLayout.LayoutParams(MATCH_PARENT, dimen(R.dimen.scrim_bottom_height), Gravity.BOTTOM))
        overlay = PlayerOverlay(this,
            onPlayClick = { togglePlay(it) },
            onNextEpisodeClick = { switchEpisode(1, 0) },
            onCollectionClick = { showDrawer() },
            onFavClick = { playing?.let { overlay.favButton.text = if (store.toggleFavorite(it.series)) "♥ 已追剧" else "♥ 追剧" } },
            onSpeedClick = { changeSpeed() },
            onQualityClick = { chooseQuality() },
            onFocusChange = { _, focused -> if (focused) TvUi.hide(seekHud) })
        playerLayer.addView(overlay, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        seekHud = TvUi.text(this, "", 18f).apply {
            background = TvUi.surface(0xCC0F172A.toInt(), TvUi.BORDER_SUBTLE, 40f, 2)
            setPadding(dimen(R.dimen.seek_hud_pad_h_start), dimen(R.dimen.seek_hud_pad_v), dimen(R.dimen.seek_hud_pad_h_end), dimen(R.dimen.seek_hud_pad_v))
            visibility = View.GONE
        }
        playerLayer.addView(seekHud, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        switchHint = TvUi.text(this, "", 16f).apply {
            gravity = Gravity.CENTER
            minWidth = dimen(R.dimen.switch_hint_min_width)
            background = TvUi.surface(0xDD0F172A.toInt(), TvUi.RED, 40f, 2)
            setPadding(dimen(R.dimen.switch_hint_pad_h), dimen(R.dimen.switch_hint_pad_v), dimen(R.dimen.switch_hint_pad_h), dimen(R.dimen.switch_hint_pad_v))
            visibility = View.GONE
        }
        playerLayer.addView(switchHint, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = dimen(R.dimen.switch_hint_margin_bottom) })
        drawer = EpisodeDrawerView(this, onDetailClick = { playing?.series?.let { openDetail(it) } }, onEpisodeSelected = { index ->
            hideDrawer()
            playing?.let { play(it, index, 0L, explicitNext = index > playingIndex) }
        })
        playerLayer.addView(drawer, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM).apply {
            marginStart = dimen(R.dimen.episode_drawer_margin_h)
            marginEnd = dimen(R.dimen.episode_drawer_margin_h)
            bottomMargin = dimen(R.dimen.episode_drawer_margin_bottom)
        })
        player.setOnCompletionListener { episodeEnded() }
        player.setOnErrorListener { _, what, _ ->
            message("播放失败（$what），请重试")
            true
        }
        return playerLayer
    }

    /** Plays a series outside the feed. */
    private fun playSeries(detail: Detail, index: Int, positionMs: Long) {
        // Clearing the feed makes episodeEnded go to related titles instead of moving on to
        // another series.
        feedCatalog = null
        feed = emptyList()
        feedIndex = -1
        enterPlayer()
        play(detail, index, positionMs)
    }

    /** A card in 推荐 plays that series, then the ones after it. */
    private fun startFeed(shown: Catalog, index: Int) {
        feedCatalog = shown
        // A copy of the rows at this moment; nextSeries takes the rows again after appending a
        // page.
        feed = shown.rows
        enterPlayer()
        playFeed(index, false)
    }

    private fun playFeed(index: Int, hint: Boolean) {
        val series = feed[index]
        feedIndex = index
        // The hint is shown only for automatic switches; the first feed item starts without it.
        if (hint) showSwitchHint("即将播放：《${series.title}》")
        playerScope.launch {
            try {
                val detail = repository.detail(series.id)
                val progress = history.progress(repository.contentOrigin(), series.id)
                val resume = PlaybackPolicy.resumeIndex(detail.episodes, progress)
                play(detail, resume, resumePosition(detail, progress, resume))
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                message(failure.message ?: "加载失败")
                // If nothing had started yet, the player is left rather than showing an empty
                // screen.
                if (playing == null) goBack()
            }
        }
    }

    private fun enterPlayer() {
        // Returns early while already in the player, so feed switches neither push again nor start
        // a second tick loop.
        if (screen == Screen.PLAYER) return
        // Pushes the screen the player was opened from, so back returns there.
        navigate(Screen.PLAYER, true)
        page.visibility = View.GONE
        playerLayer.visibility = View.VISIBLE
        playerLayer.requestFocus()
        playerScope.launch {
            while (true) {
                delay(1_000)
                tick()
            }
        }
    }

    private fun leavePlayer() {
        // Visibility is the guard, so calling this twice, or when the player never opened, does
        // nothing.
        if (playerLayer.visibility != View.VISIBLE) return
        // Progress and watch stats are written before reset, while position, duration and playing
        // are still valid.
        saveProgress(false)
        finishWatch()
        prefetcher.cancel()
        // Stops the tick loop and any pending detail or quality fetch for this session.
        playerScope.cancel()
        playerScope = MainScope()
        player.reset()
        prepared = false
        playing = null
        expectedEpisodeId = ""
        mediaEpisodeId = null
        TvUi.hide(drawer)
        playerLayer.visibility = View.GONE
        page.visibility = View.VISIBLE
    }

    private fun play(detail: Detail, index: Int, positionMs: Long, explicitNext: Boolean = false) {
        // Checked before the watch may be replaced below, so the skip counts against the series
        // being left.
        if (explicitNext && watch?.isQuickSkip(true) == true) skips++
        saveProgress(false)
        // A new series closes the old watch record, starts a history entry and resets the
        // per-series counters.
        if (playing?.series?.id != detail.series.id) {
            finishWatch()
            history.begin(repository.contentOrigin(), detail.series)
            watch = RecommendationWatch()
            exposures = 0
            skips = 0
            watchCompleted = false
        }
        val episode = detail.episodes[index]
        playing = detail
        playingIndex = index
        // Set before the async quality fetch, so a result for an episode the user has already left
        // can be dropped.
        expectedEpisodeId = episode.id
        exposures++
        renderOverlay(detail, index)
        prepared = false
        // Reset right away, so ticks and saves stop using the old stream while the new one loads.
        player.reset()
        mediaEpisodeId = null
        playerScope.launch {
            try {
                val options = repository.qualities(episode.id, detail.series.id)
                if (expectedEpisodeId != episode.id) return@launch
                qualities = options
                // chooseQuality picks from what this episode offers, based on the stored
                // preference, and its key labels the overlay button.
                val quality = PlaybackPolicy.chooseQuality(options, store.quality)
                overlay.qualityButton.text = quality.key
                startStream(repository.streamUrl(episode.id, detail.series.id, quality.key), episode.id, positionMs)
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                message(failure.message ?: "播放失败")
            }
        }
    }

    private fun startStream(url: String, episodeId: String, positionMs: Long) {
        prepared = false
        player.reset()
        player.setDataSource(url)
        // Set before prepare; the listener below compares it with its own episode id, so a prepare
        // that finishes after a newer stream was loaded is ignored.
        mediaEpisodeId = episodeId
        player.setOnPreparedListener {
            if (mediaEpisodeId != episodeId) return@setOnPreparedListener
            prepared = true
            // Seek happens before start, so a resumed episode does not play from 0 first.
            if (positionMs > 0) it.seekTo(positionMs.toInt())
            it.playbackParams = PlaybackParams().setSpeed(store.speed)
            it.start()
            watch?.update(SystemClock.elapsedRealtime(), true)
            overlay.playButton.text = "暂停"
            tick()
        }
        // Asynchronous: prepared becomes true only in the listener above.
        player.prepareAsync()
    }

    private fun renderOverlay(detail: Detail, index: Int) {
        val series = detail.series
        val episode = detail.episodes[index]
        overlay.episodeBadge.text = "第 ${episode.number} 集"
        overlay.infoTitle.text = "@${series.title}"
        overlay.infoSubtitle.text = "${episode.title} · 共 ${detail.episodes.size} 集"
        // Tags are split on " · ", commas and spaces, blanks are dropped, and each gets a #.
        // Example: "a · b,c" becomes "#a  #b  #c".
        overlay.infoTags.text = series.tags.split(" · ", ",", " ").filter(String::isNotBlank).joinToString("  ") { "#$it" }
        overlay.infoDesc.text = series.description
        overlay.collectionButton.text = "合集：${series.title} | 全 ${detail.episodes.size} 集 >"
        overlay.favButton.text = if (store.isFavorite(series.id)) "♥ 已追剧" else "♥ 追剧"
        overlay.speedButton.text = "${store.speed}x"
        overlay.playButton.text = "继续播放"
        overlay.timeText.text = "00:00 / 00:00"
        overlay.progressBar.progress = 0
        // An open drawer is re-rendered so its highlight follows the new episode.
        if (drawer.visibility == View.VISIBLE) drawer.render(detail, index)
    }

    /** Runs every second while the player is shown. */
    private fun tick() {
        val detail = playing ?: return
        // Without a prepared stream, position and duration calls are skipped.
        if (!prepared) return
        val position = player.currentPosition.toLong()
        val duration = player.duration.toLong()
        overlay.timeText.text = "${TvUi.time(position)} / ${TvUi.time(duration)}"
        // Progress in thousandths: 30000 ms of 120000 ms gives 250; an unknown duration gives 0.
        overlay.progressBar.progress = if (duration > 0) (position * 1000 / duration).toInt() else 0
        watch?.update(SystemClock.elapsedRealtime(), player.isPlaying)
        // Every fifth call saves, which with the one-second loop is about every five seconds.
        if (++ticks % 5 == 0) saveProgress(false)
        // The prefetcher gets a fresh plan each tick, built from playback state, the episode list
        // and the feed position.
        prefetcher.submit(planner.plan(PrefetchSnapshot(player.isPlaying, feedCatalog != null, if (duration > 0) position.toDouble() / duration else 0.0,
            detail.series.id, detail.episodes, playingIndex, feed, feedIndex)))
    }

    private fun saveProgress(completed: Boolean) {
        val detail = playing ?: return
        // Skipped when the loaded stream and the requested episode may differ, so progress is
        // never saved under the wrong episode.
        if (!prepared || !PlaybackPolicy.canSaveProgress(expectedEpisodeId, mediaEpisodeId)) return
        val episode = detail.episodes[playingIndex]
        val duration = player.duration.toLong().coerceAtLeast(0)
        // A completed episode is saved at its full duration.
        val position = if (completed) duration else player.currentPosition.toLong().coerceAtLeast(0)
        history.save(Progress(detail.series, episode.id, episode.number, position, duration, completed, System.currentTimeMillis()))
    }

    /**
     * Needs both a watch and a playing series; clearing watch at the end stops the same session
     * from being recorded twice.
     */
    private fun finishWatch() {
        val current = watch ?: return
        val series = playing?.series ?: return
        current.update(SystemClock.elapsedRealtime(), false)
        store.saveRecommendation(recommendSession, series, current.watchMs, exposures, skips, watchCompleted)
        watch = null
    }

    private fun episodeEnded() {
        val detail = playing ?: return
        // Saved while prepared is still true, because saveProgress returns early once it is false.
        saveProgress(true)
        watchCompleted = true
        prepared = false
        // endAction decides from the index, the episode count and whether a feed is active.
        when (PlaybackPolicy.endAction(playingIndex, detail.episodes.size, feedCatalog != null)) {
            PlaybackPolicy.EndAction.NEXT_EPISODE -> play(detail, playingIndex + 1, 0L)
            PlaybackPolicy.EndAction.NEXT_SERIES -> playerScope.launch { nextSeries(detail.series) }
            PlaybackPolicy.EndAction.RELATED -> showRelated(detail.series)
        }
    }

    /** The feed's next series; past its end the next recommend page is appended first. */
    private suspend fun nextSeries(current: Series) {
        // Outside the feed there is no next series, so related titles are shown.
        val source = feedCatalog ?: return showRelated(current)
        // At the end of the feed, one more recommend page is fetched if the catalog has pages
        // left.
        if (feedIndex + 1 >= feed.size && source.page < source.lastPage) {
            try {
                appendNextPage(source)
                feed = source.rows
            } catch (failure: CancellationException) {
                throw failure
            } catch (_: Exception) {
            }
        }
        if (feedIndex + 1 < feed.size) playFeed(feedIndex + 1, true) else showRelated(current)
    }

    private fun showRelated(series: Series) {
        // Opened from the player with push=true; backTo gives null for PLAYER, so nothing is
        // pushed and navigate leaves the player.
        openCatalog(Catalog("相关", "《${series.title}》的相关推荐", { page -> repository.related(series.id, page) }), true)
    }

    private fun togglePlay(button: Button) {
        // Ignored until the stream is prepared, so a press during loading does nothing.
        if (!prepared) return
        if (player.isPlaying) {
            player.pause()
            saveProgress(false)
            button.text = "继续播放"
        } else {
            player.start()
            button.text = "暂停"
        }
        // The watch is told the new playing state either way, so paused time is not counted.
        watch?.update(SystemClock.elapsedRealtime(), player.isPlaying)
    }

    private fun switchEpisode(direction: Int, repeatCount: Int) {
        val detail = playing ?: return
        // remoteEpisodeIndex returns null when there is nothing to move to in that direction.
        val next = PlaybackPolicy.remoteEpisodeIndex(playingIndex, detail.episodes.size, direction, repeatCount)
        if (next == null) {
            // Shown only on the first press, so holding the key does not stack messages.
            if (repeatCount == 0) message(if (direction > 0) "已经是最后一集" else "已经是第一集")
            return
        }
        play(detail, next, 0L, explicitNext = direction > 0)
    }

    private fun changeSpeed() {
        val speeds = listOf(1f, 1.25f, 1.5f, 2f, 0.75f)
        // Cycles through the list; 2f moves to 0.75f, and a stored speed not in the list gives
        // index -1 and moves to 1f.
        val next = speeds[(speeds.indexOf(store.speed) + 1) % speeds.size]
        store.speed = next
        // Only a prepared player takes the speed now; startStream applies the stored speed on the
        // next prepare.
        if (prepared) player.playbackParams = PlaybackParams().setSpeed(next)
        overlay.speedButton.text = "${next}x"
    }

    private fun chooseQuality() {
        val detail = playing ?: return
        if (qualities.isEmpty()) return
        // Captured, so the dialog's index still refers to this list even if qualities changes
        // while it is open.
        val options = qualities
        choice("选择画质", options.map { it.label }) { which ->
            val quality = options[which]
            store.quality = quality.key
            overlay.qualityButton.text = quality.key
            val episode = detail.episodes[playingIndex]
            // Kept so the new quality's stream resumes at the same point.
            val position = if (prepared) player.currentPosition.toLong() else 0L
            saveProgress(false)
            startStream(repository.streamUrl(episode.id, detail.series.id, quality.key), episode.id, position)
        }
    }

    private fun showDrawer() {
        val detail = playing ?: return
        // Same groups of 50 as the detail screen; index 73 opens group 1 and focuses button 23.
        drawer.drawerEpisodeGroup = playingIndex / 50
        drawer.render(detail, playingIndex)
        drawer.visibility = View.VISIBLE
        drawer.drawerButtons.getOrNull(playingIndex % 50)?.requestFocus()
    }

    private fun hideDrawer() {
        TvUi.hide(drawer)
        // Focus goes back to the button that opened the drawer.
        overlay.collectionButton.requestFocus()
    }

    private fun showSwitchHint(text: String) {
        switchHint.text = text
        switchHint.visibility = View.VISIBLE
        // A pending hide is removed, so each new hint stays for the full three seconds.
        switchHint.removeCallbacks(hideSwitchHint)
        switchHint.postDelayed(hideSwitchHint, 3_000)
    }

    /**
     * Kept as one Runnable so removeCallbacks can cancel the pending hide.
     */
    private val hideSwitchHint = Runnable { TvUi.hide(switchHint) }

    private fun seek(deltaMs: Long) {
        if (!prepared) return
        val duration = player.duration.toLong()
        // PlaybackPolicy.seek computes the target from the current position, the step and the
        // duration.
        val target = PlaybackPolicy.seek(player.currentPosition.toLong(), deltaMs, duration)
        player.seekTo(target.toInt())
        seekHud.text = "${if (deltaMs > 0) "快进" else "快退"} ${kotlin.math.abs(deltaMs) / 1000}s  ${TvUi.time(target)} / ${TvUi.time(duration)}"
        seekHud.visibility = View.VISIBLE
        // The previous hide is cancelled, so the HUD stays up 1.5 s after the last seek.
        hideHud?.let(seekHud::removeCallbacks)
        hideHud = Runnable { TvUi.hide(seekHud) }.also { seekHud.postDelayed(it, 1_500) }
        // Refreshes the time text and progress bar at once instead of waiting for the next tick.
        tick()
    }

    /** Remote keys while the player is shown; the overlay's buttons keep the keys they have focus for. */
    private fun playerKey(event: KeyEvent): Boolean {
        // While the drawer is open it handles keys itself; only back is taken here, to close it.
        if (drawer.visibility == View.VISIBLE) {
            if (event.keyCode != KeyEvent.KEYCODE_BACK) return false
            hideDrawer()
            return true
        }
        // With a control focused, left, right and centre move between and press the controls.
        val focused = overlay.findFocus()
        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                // A focused control keeps left and right for moving focus; only with nothing
                // focused do they seek by ten seconds.
                if (focused != null) return false
                seek(if (event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) 10_000 else -10_000)
            }
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                // Focus goes back to the layer first, so up and down always switch episodes;
                // repeatCount lets a held key move on without a message each time.
                playerLayer.requestFocus()
                switchEpisode(if (event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN) 1 else -1, event.repeatCount)
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                if (focused != null) return false
                // Centre with nothing focused reveals the play button by focusing it; it does not
                // toggle playback.
                overlay.playButton.requestFocus()
            }
            // The first back press only leaves the controls; a second one leaves the player.
            KeyEvent.KEYCODE_BACK -> if (focused != null) playerLayer.requestFocus() else goBack()
            else -> return false
        }
        return true
    }

    // ---- settings ----

    private fun showSettings() {
        // Kept for the async connect and backend checks, so their results are dropped if the user
        // leaves settings.
        val generation = navigate(Screen.SETTINGS, false)
        settingsError = null
        val form = TvUi.column(this).apply {
            setPadding(dimen(R.dimen.search_page_pad_h), dimen(R.dimen.search_page_pad_v), dimen(R.dimen.search_page_pad_h), dimen(R.dimen.search_page_pad_v))
        }
        // Local helpers give every input field and button row the same layout.
        fun field(view: View) = form.addView(view, LinearLayout.LayoutParams(MATCH_PARENT, dimen(R.dimen.settings_input_height)).apply {
            topMargin = dimen(R.dimen.settings_input_margin_top)
            bottomMargin = dimen(R.dimen.settings_input_margin_bottom)
        })
        fun buttons(vararg items: Button) = form.addView(TvUi.row(this).apply {
            items.forEach { addView(it, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginEnd = dimen(R.dimen.action_button_margin_end) }) }
        })

        form.addView(TvUi.title(this, "设置"))
        form.addView(TvUi.text(this, "后端地址（留空使用内置内容）", 16f))
        val baseInput = input(store.baseUrl, "例如 http://主机:8788")
        field(baseInput)
        buttons(TvUi.button(this, "保存") { saveBackend(baseInput.text.toString(), generation) })
        // Shows the local service's stats when it is running, otherwise the saved backend address.
        form.addView(TvUi.text(this, localService?.let { "内置内容服务：${it.stats()}" } ?: "当前后端：${store.baseUrl}", 13f).apply { setTextColor(TvUi.TEXT_MUTED) })

        form.addView(TvUi.text(this, "远程同步", 16f))
        val urlInput = input(history.remoteUrl, "同步服务地址")
        // The password input type hides the key as it is typed.
        val keyInput = input(history.remoteKey, "家庭共享密钥").apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        field(urlInput)
        field(keyInput)
        val status = TvUi.text(this, history.status, 14f).apply { setTextColor(TvUi.AMBER) }
        // Both run in screenScope, so leaving settings cancels a connect or disable that is still
        // running.
        buttons(
            TvUi.button(this, "连接") { screenScope.launch { configureSettingsStatus(this@MainActivity, status, urlInput.text.toString(), keyInput.text.toString(), generation) } },
            TvUi.button(this, "停用") { screenScope.launch { disableSettingsHistory(this@MainActivity, urlInput, keyInput, status) } },
        )
        form.addView(status)

        form.addView(TvUi.text(this, "推荐与播放", 16f))
        // Reads the store each time, so the label follows the toggle.
        fun prefetchLabel() = "预加载：${if (store.prefetchEnabled) "开" else "关"}"
        lateinit var prefetchButton: Button
        prefetchButton = TvUi.button(this, prefetchLabel()) {
            store.prefetchEnabled = !store.prefetchEnabled
            prefetchButton.text = prefetchLabel()
        }
        val modes = listOf("mixed" to "混合推荐", "real-drama" to "真人剧", "comic-drama" to "漫剧", "ai-drama" to "AI 短剧")
        buttons(
            TvUi.button(this, "推荐模式：${modes.toMap()[store.recommendationMode]}") {
                // Settings is rebuilt after a pick, so the mode button shows the new label.
                choice("推荐模式", modes.map { it.second }) { store.recommendationMode = modes[it].first; showSettings() }
            },
            TvUi.button(this, "重置推荐") { store.resetRecommendationPreferences(); message("推荐偏好已重置") },
            prefetchButton,
        )
        setContent(ScrollView(this).apply { addView(form) })
        baseInput.requestFocus()
        // Refreshes the sync status every two seconds until settings is left, unless settingsError
        // is set.
        screenScope.launch {
            while (true) {
                delay(2_000)
                if (settingsError == null) status.text = history.status
            }
        }
    }

    /** Checks the address with /health and only then saves it and reloads the content from it. */
    private fun saveBackend(raw: String, generation: Long) {
        // A blank address switches to built-in content at once, with no health check.
        if (raw.isBlank()) {
            store.baseUrl = ""
            useBackend("")
            message("已切换为内置内容")
            showRecommend()
            return
        }
        val url = try {
            // normalizeBaseUrl throws IllegalArgumentException for input it rejects; its message
            // is shown as is.
            PlaybackPolicy.normalizeBaseUrl(raw)
        } catch (failure: IllegalArgumentException) {
            message(failure.message ?: "地址无效")
            return
        }
        screenScope.launch {
            try {
                // The check uses a new repository for the new address, so the current backend
                // stays in use until it passes.
                TvRepository(url).health()
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                if (navigationGeneration.isCurrent(generation)) message("连接失败：${failure.message}")
                return@launch
            }
            // If the user left settings during the check, nothing is saved.
            if (!navigationGeneration.isCurrent(generation)) return@launch
            store.baseUrl = url
            // The address is saved, the backend is switched and old history is imported before 推荐
            // reloads from the new address.
            useBackend(url)
            migrateHistory()
            message("已保存后端地址")
            showRecommend()
        }
    }
}
