package com.zennelin.tv

import org.json.JSONObject

internal fun JSONObject.toMap(): Map<String, String> = buildMap {
    keys().forEach { key -> put(key, optString(key)) }
}
