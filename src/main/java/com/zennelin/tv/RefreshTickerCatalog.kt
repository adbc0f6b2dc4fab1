/*
 * Re-fetches the history list for one source in the background and, only when the user is still on
 * the same catalog and source and the rows differ, redraws the catalog while keeping focus and
 * scroll.
 */
package com.zennelin.tv

import android.widget.Button
import java.util.concurrent.CancellationException

internal suspend fun refreshTickerCatalog(
    activity: MainActivity,
    source: String,
    snapshot: MainActivity.Catalog
) {
    val rows = try {
        activity.history.list(activity.store.baseUrl, source)
    } catch (failure: CancellationException) {
        throw failure
    } catch (failure: Exception) {
        // A failed fetch leaves the current rows and screen unchanged.
        return
    }
    try {
        if (activity.screen != MainActivity.Screen.CATALOG
            || activity.catalog !== snapshot
            || activity.historySource != source
            || rows == activity.historyRows) {
            return
        }
        // Focused column and grid scroll are captured before the rows change so renderCatalog can
        // restore them.
        val column = (activity.currentFocus as? Button)?.text?.toString()
        activity.catalogScroll = activity.catalogGrid?.layoutManager?.onSaveInstanceState()
        activity.historyRows = rows
        activity.catalog.setRows(rows.map { it.series })
        activity.renderCatalog(column)
    } catch (failure: CancellationException) {
        throw failure
    } catch (failure: Exception) {
        // 刷新失败时静默忽略。
    }
}
