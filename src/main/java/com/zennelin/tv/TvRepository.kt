package com.zennelin.tv

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

fun JSONArray.objects():List<JSONObject> = (0 until length()).map { getJSONObject(it) }
fun JSONObject.requiredId():String {
    val value = get("id")
    // Ids may be numbers or strings. Null or blank ids are rejected.
    if (value == JSONObject.NULL || value.toString().isBlank()) throw JSONException("missing id")
    return value.toString()
}
fun JSONObject.toSeries():Series = Series(requiredId(), getString("title"), optString("cover"), optString("description"), optString("badge"), optString("tags"), optString("contentType"))
/**
 * contentType is written only when non-blank. Reading it back with optString gives "" either way.
 */
fun Series.toJson():JSONObject = JSONObject().put("id",id).put("title",title).put("cover",cover).put("description",description).put("badge",badge).put("tags",tags).also { if(contentType.isNotBlank()) it.put("contentType",contentType) }
