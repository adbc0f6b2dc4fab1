/*
 * Configures the remote history service from the given URL and key, reporting progress and the
 * outcome in statusView unless the caller's navigation generation has moved on.
 */
package com.zennelin.tv

import android.widget.TextView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun configureSettingsStatus(
    activity: MainActivity,
    statusView: TextView,
    url: String,
    key: String,
    generation: Long
) {
    try {
        activity.settingsError = null
        statusView.text = "正在检查远程服务…"
        activity.history.configure(url, key)
        // Stops here if the coroutine was cancelled during configure, before the view is touched.
        currentCoroutineContext().ensureActive()
        if (!activity.navigationGeneration.isCurrent(generation)) {
            return
        }
        statusView.text = activity.history.status
    } catch (failure: CancellationException) {
        // Rethrown so that cancellation is never shown as a connection failure.
        throw failure
    } catch (failure: Exception) {
        if (!activity.navigationGeneration.isCurrent(generation)) return
        activity.settingsError = "连接失败：${failure.message ?: "原配置已保留"}"
        statusView.text = activity.settingsError
    }
}
