/*
 * Resets the settings form to a no-remote state; because disable() is awaited first, the status
 * read afterwards reflects the disabled history.
 */
package com.zennelin.tv

import android.widget.EditText
import android.widget.TextView

internal suspend fun disableSettingsHistory(
    activity: MainActivity,
    urlEdit: EditText,
    keyEdit: EditText,
    statusView: TextView
) {
    // 先停用远程同步，再清空输入框并刷新状态。
    activity.history.disable()
    urlEdit.setText("")
    keyEdit.setText("")
    statusView.text = activity.history.status
}
