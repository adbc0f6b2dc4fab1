/*
 * Fetches value and label pairs, shows only the labels in a choice dialog, and maps the picked
 * index back to its value for the selected callback.
 */
package com.zennelin.tv

import java.util.concurrent.CancellationException

/**
 * 加载筛选选项并在仍停留于同一目录时弹出选择框。CancellationException
 * 始终向上抛出；其他失败在目录页提示。
 */
internal suspend fun loadChoicesTask(
    fetch: suspend () -> List<Pair<String, String>>,
    activity: MainActivity,
    source: MainActivity.Catalog,
    generation: Long,
    title: String,
    selected: (String) -> Unit
) {
    try {
        val rows = fetch()
        // Each check drops a stale result: the user left the catalog screen, opened a different
        // catalog object, or navigated again since generation was taken.
        if (activity.screen == MainActivity.Screen.CATALOG
            && activity.catalog === source
            && activity.navigationGeneration.isCurrent(generation)) {
            activity.choice(title, rows.map { it.second }) {
                selected(rows[it].first)
            }
        }
    } catch (failure: CancellationException) {
        throw failure
    } catch (failure: Exception) {
        if (activity.screen == MainActivity.Screen.CATALOG) {
            activity.message(failure.message ?: "加载失败")
        }
    }
}
