package com.zennelin.tv

import org.json.JSONObject

/** Maps a history row to [Progress]. */
fun historyProgress(json: JSONObject) = Progress(
    Series(json.getString("seriesId"), json.getString("title"), json.optString("cover"),
        json.optString("description"), json.optString("badge"), json.optString("tags"), json.optString("contentType")),
    json.getString("episodeId"),
    json.getInt("episodeNumber"),
    json.getLong("positionMs"),
    json.optLong("durationMs"),
    json.optBoolean("completed"),
    json.optLong("updatedAt"),
    json.optString("source", "tv"))

/**
 * Progress fields are added onto the series JSON. Source is not written, so reading this back with
 * historyProgress gives "tv".
 */
fun Progress.toHistoryJson() = series.toJson()
    .put("seriesId", series.id)
    .put("episodeId", episodeId)
    .put("episodeNumber", episodeNumber)
    .put("positionMs", positionMs)
    .put("durationMs", durationMs)
    .put("completed", completed)
    .put("updatedAt", updatedAt)

/** A pending write counts as acknowledged once its sequence is no newer than the given one. */
fun historyAcknowledged(pending: JSONObject, sequence: Long) = pending.optLong("sequence") <= sequence
