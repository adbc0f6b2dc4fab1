/*
 * Stores the TV app's settings, favorites, watch history, recommendation signals and recent
 * searches as TvLibrary rows addressed by kind and key. Only the base URL stays in
 * SharedPreferences. Construction runs two one-time migrations, each guarded by a library setting
 * flag: legacy preference data is copied into rows, then pending history outbox events are merged
 * in. Getters re-read rows on every call and fall back to defaults when a row is absent.
 */
package com.zennelin.tv

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

class TvStore(context:Context) {
    private val preferences=context.applicationContext.getSharedPreferences("zennelin_tv_v1",Context.MODE_PRIVATE)
    private val library=TvLibrary.get(context)

    init{
        // Locking the library object serializes the flag check and the migration with any other
        // code that locks the same object.
        synchronized(library){
            if(library.setting("legacyTvMigrated")!="1"){
                library.transaction{
                    // Unparseable legacy JSON gives an empty list, so a corrupt value is skipped
                    // instead of aborting the migration; migrated favorites get time 0.
                    runCatching{JSONArray(preferences.getString("favorites","[]")).objects()}.getOrDefault(emptyList()).forEach{
                        write("favorite",it.getString("id"),"set",it,0L)
                    }
                    runCatching{JSONArray(preferences.getString("history","[]")).objects()}.getOrDefault(emptyList()).forEach{old->
                        val series=old.getJSONObject("series")
                        // Legacy entries nested the series, while the new value flattens it and
                        // adds the episode fields. A missing durationMs or completed becomes 0 or
                        // false, and the row time is the old updatedAt, or 0.
                        write("history",series.getString("id"),"set",JSONObject(series.toString()).put("seriesId",series.getString("id")).put("episodeId",old.getString("episodeId")).put("episodeNumber",old.getInt("episodeNumber")).put("positionMs",old.getLong("positionMs")).put("durationMs",old.optLong("durationMs")).put("completed",old.optBoolean("completed")),old.optLong("updatedAt"))
                    }
                    if(preferences.contains("quality"))write("preference","quality","set",JSONObject().put("value",preferences.getString("quality","1080P")),0L)
                    if(preferences.contains("speed"))write("preference","speed","set",JSONObject().put("value",preferences.getFloat("speed",1f).toDouble()),0L)
                    // The flag is set in the same transaction block as the copied rows, so a later
                    // start sees either both or neither.
                    setSetting("legacyTvMigrated","1")
                }
                // Old keys are removed only after the transaction block returns, and commit()
                // writes synchronously.
                preferences.edit().remove("favorites").remove("history").remove("quality").remove("speed").commit()
            }
        }
        synchronized(library){
            if(library.setting("legacyHistoryOutboxMigrated")!="1"){
                val outbox=context.applicationContext.getSharedPreferences("zennelin_history_outbox",Context.MODE_PRIVATE)
                val pending=runCatching{JSONArray(outbox.getString("pending","[]")).objects()}.getOrDefault(emptyList())
                library.transaction{
                    pending.forEach{v->val event=v.optJSONObject("event")?:return@forEach
                        // observedAt is preferred, falling back to updatedAt and then 0.
                        val target=event.getString("seriesId");val at=event.optLong("observedAt",event.optLong("updatedAt"))
                        val current=library.rows("history").find{it.getString("key")==target}
                        // An existing row is replaced only by a strictly newer event: with the row
                        // at 1000, an event at 1000 is skipped and one at 1001 is written.
                        if(current==null||current.getLong("at")<at)write("history",target,"set",event,at)
                    }
                    setSetting("legacyHistoryOutboxMigrated","1")
                }
                outbox.edit().remove("pending").commit()
            }
        }
    }
    /**
     * A blank value is stored as "", and any other value is normalized first.
     */
    var baseUrl:String
        get() = preferences.getString("baseUrl","") ?: ""
        set(value) { preferences.edit().putString("baseUrl",if(value.isBlank()) "" else PlaybackPolicy.normalizeBaseUrl(value)).commit() }

    /**
     * Preference rows wrap their value as {"value":...}; "1080P" is used when the row or field is
     * missing.
     */
    var quality:String
        get()=library.rows("preference").find{it.getString("key")=="quality"}?.getJSONObject("value")?.optString("value","1080P")?:"1080P"
        set(value){library.write("preference","quality","set",JSONObject().put("value",value))}

    var prefetchEnabled:Boolean
        get()=library.rows("preference").find{it.getString("key")=="prefetchEnabled"}?.getJSONObject("value")?.optBoolean("value",true)?:true
        set(value){library.write("preference","prefetchEnabled","set",JSONObject().put("value",value))}

    var speed:Float
        get()=library.rows("preference").find{it.getString("key")=="speed"}?.getJSONObject("value")?.optDouble("value",1.0)?.toFloat()?:1f
        set(value){require(value in 0.25f..4f);library.write("preference","speed","set",JSONObject().put("value",value.toDouble()))}

    var recommendationMode:String
        get()=library.rows("preference").find{it.getString("key")=="recommendationMode"}?.getJSONObject("value")?.optString("value","mixed")?:"mixed"
        set(value){require(value in listOf("mixed","real-drama","comic-drama","ai-drama"));library.write("preference","recommendationMode","set",JSONObject().put("value",value))}

    val recommendationResetAt:Long get()=library.rows("preference").find{it.getString("key")=="recommendationResetAt"}?.getJSONObject("value")?.optLong("value")?:0L
    /**
     * Reads the clockOffset and lastTime settings (default "0") inside the transaction and stores
     * the computed watermark.
     */
    fun resetRecommendationPreferences(){library.transaction{write("preference","recommendationResetAt","set",JSONObject().put("value",recommendationResetWatermark(System.currentTimeMillis(),setting("clockOffset","0").toLong(),setting("lastTime","0").toLong())))}}

    fun saveRecommendation(session:String,series:Series,watchMs:Long,exposures:Int,skips:Int,completed:Boolean){
        if(series.contentType !in listOf("real-drama","comic-drama","ai-drama"))return
        // The key session:seriesId gives one row per series per session, which later saves
        // overwrite; negative counters are clamped to 0.
        library.write("recommendation","$session:${series.id}","set",JSONObject().put("seriesId",series.id).put("title",series.title).put("tags",series.tags).put("contentType",series.contentType).put("watchMs",watchMs.coerceAtLeast(0)).put("exposures",exposures.coerceAtLeast(0)).put("skips",skips.coerceAtLeast(0)).put("completed",completed))
    }

    /**
     * Rows that fail to parse are dropped silently.
     */
    fun favorites():List<Series> = library.rows("favorite").mapNotNull{runCatching{it.getJSONObject("value").toSeries()}.getOrNull()}
    fun isFavorite(id:String)=favorites().any{it.id==id}
    /**
     * Decides by re-reading every favorite, then either writes the series or deletes the row with
     * a null value.
     */
    fun toggleFavorite(series:Series):Boolean{val next=!isFavorite(series.id);library.write("favorite",series.id,if(next)"set" else "delete",if(next)series.toJson() else null);return next}
    /**
     * The row time replaces any stored updatedAt, set on a copy so the row's own object is left
     * unchanged.
     */
    fun history():List<Progress> = library.rows("history").mapNotNull{runCatching{historyProgress(JSONObject(it.getJSONObject("value").toString()).put("updatedAt",it.getLong("at")))}.getOrNull()}
    fun progress(id:String)=history().find{it.series.id==id}
    fun saveProgress(record:Progress){
        require(record.series.id.isNotBlank()&&record.episodeId.isNotBlank()&&record.episodeNumber>=1&&record.positionMs>=0&&record.durationMs>=0)
        library.write("history",record.series.id,"set",record.toHistoryJson())
    }
    fun saveSearch(query:String){
        val clean=query.trim();if(clean.isEmpty())return
        // The lowercased key makes "Drama" and "drama" share one row, while the value keeps the
        // casing typed last.
        library.write("search",clean.lowercase(Locale.ROOT),"set",JSONObject().put("query",clean))
    }
    fun searches():List<String> = library.rows("search").map{it.getJSONObject("value").getString("query")}
}

// Keeps the reset time ahead of the last stored time unless the clocks drifted more than five minutes apart.
fun recommendationResetWatermark(systemNow:Long,clockOffset:Long,lastTime:Long):Long{
    val clockNow=(systemNow+clockOffset).coerceAtLeast(0)
    // With clockNow 1,000,000, a lastTime of 1,100,000 is within 300,000, so the result is
    // 1,100,001; a lastTime of 2,000,000 is too far away, so the result is 1,000,000.
    return maxOf(clockNow,if(kotlin.math.abs(lastTime-clockNow)>300_000L)clockNow else lastTime+1)
}
