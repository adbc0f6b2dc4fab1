/*
 * Stores the user's synced data (watch history, favorites, searches, preferences and
 * recommendation signals) as JSON events in SQLite. The meta table holds settings such as the
 * device id, the sequence counter, the clock offset and the last timestamp. The versions table
 * keeps the latest event per kind, key and device, and records keeps the single winning event per
 * kind and key as chosen by compare. The outbox table queues local events for upload: write
 * creates an event and queues it, merge applies incoming events and drops acknowledged ids, and
 * rows, pending and recommendationProfile read the results.
 */
package com.zennelin.tv

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.UUID
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Used both in the default file name and as the SQLiteOpenHelper schema version, so changing it
 * also changes which file is opened.
 */
private const val LIBRARY_VERSION = 1

open class TvLibrary(context: Context, name: String = "zennelin-library-v$LIBRARY_VERSION.sqlite"): SQLiteOpenHelper(context.applicationContext, name, null, LIBRARY_VERSION) {
    /**
     * Double-checked locking on the volatile field yields one instance per process; after the
     * first call the context argument is ignored.
     */
    companion object { @Volatile private var singleton: TvLibrary? = null; fun get(context: Context):TvLibrary = singleton ?: synchronized(this){singleton ?: TvLibrary(context).also { singleton = it }} }
    /**
     * onConfigure runs for every connection before onCreate and onOpen, so each commit waits for a
     * full disk sync.
     */
    override fun onConfigure(db: SQLiteDatabase) { db.execSQL("PRAGMA synchronous=FULL") }
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE meta (key TEXT PRIMARY KEY,value TEXT NOT NULL)")
        // The (kind,key) primary key allows one winning event per item; rows treats the key "*" as
        // a clear marker for a whole kind.
        db.execSQL("CREATE TABLE records (kind TEXT NOT NULL,key TEXT NOT NULL,event TEXT NOT NULL,PRIMARY KEY(kind,key))")
        db.execSQL("CREATE TABLE outbox (id TEXT PRIMARY KEY,event TEXT NOT NULL)")
    }
    /**
     * versions is created here with IF NOT EXISTS rather than in onCreate, so databases created
     * without it gain the table on their next open; this body runs on every open.
     */
    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        db.execSQL("CREATE TABLE IF NOT EXISTS versions (kind TEXT NOT NULL,key TEXT NOT NULL,device TEXT NOT NULL,event TEXT NOT NULL,PRIMARY KEY(kind,key,device))")
        // Seed per-device versions from existing records without overwriting newer ones
        db.rawQuery("SELECT kind,key,event FROM records", null).use { cursor -> while (cursor.moveToNext()) {
            // Each stored event must carry deviceId; getString throws on a missing field, which
            // makes opening the database fail.
            val event=JSONObject(cursor.getString(2))
            db.insertWithOnConflict("versions",null,ContentValues().apply{put("kind",cursor.getString(0));put("key",cursor.getString(1));put("device",event.getString("deviceId"));put("event",event.toString())},SQLiteDatabase.CONFLICT_IGNORE)
        }}
    }
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Runs operation with this library as receiver inside one transaction; the result is returned
     * only after a successful commit, and any exception rolls back. Android transactions nest, so
     * calls to write or merge inside it join the outer transaction.
     */
    @Synchronized fun <T> transaction(operation:TvLibrary.()->T):T {
        val db=writableDatabase; db.beginTransaction(); try { val result=operation(); db.setTransactionSuccessful(); return result } finally{ db.endTransaction() }
    }

    /**
     * Returns default when the key has no row; the default is an empty string unless given.
     */
    @Synchronized fun setting(key:String, default:String=""):String = readableDatabase.rawQuery("SELECT value FROM meta WHERE key=?", arrayOf(key)).use{ if(it.moveToFirst()) it.getString(0) else default }
    @Synchronized fun setSetting(key:String, value:String) { writableDatabase.insertWithOnConflict("meta",null,ContentValues().apply{put("key",key);put("value",value)},SQLiteDatabase.CONFLICT_REPLACE) }

    private fun record(kind:String,key:String):JSONObject? = readableDatabase.rawQuery("SELECT event FROM records WHERE kind=? AND key=?", arrayOf(kind,key)).use{ if(it.moveToFirst()) JSONObject(it.getString(0)) else null }
    // Orders events by time, then device id, then per-device sequence
    private fun compare(a:JSONObject,b:JSONObject):Int = a.getLong("at").compareTo(b.getLong("at")).takeIf{it != 0} ?: a.getString("deviceId").compareTo(b.getString("deviceId")).takeIf{it != 0} ?: a.getLong("seq").compareTo(b.getLong("seq"))
    /**
     * Stores event as its device's version of kind and key, then recomputes that item's winner
     * across all devices. canonical is true only for merged remote events.
     */
    private fun apply(event:JSONObject, canonical:Boolean=false) {
        val kind = event.getString("kind"); val key = event.getString("key"); val device = event.getString("deviceId")
        // The event is skipped if this device already has a version that compares equal or newer,
        // except in canonical mode when the stored version has a different id, as in a remote copy
        // of the same local event, which then replaces it.
        readableDatabase.rawQuery("SELECT event FROM versions WHERE kind=? AND key=? AND device=?", arrayOf(kind,key,device)).use { cursor ->
            cursor.moveToFirst() && (!canonical || event.getString("id") != JSONObject(cursor.getString(0)).getString("id")) && compare(event,JSONObject(cursor.getString(0))) <= 0
        }.also { if(it) return }
        val db=writableDatabase
        db.insertWithOnConflict("versions",null,ContentValues().apply{put("kind",kind);put("key",key);put("device",device);put("event",event.toString())},SQLiteDatabase.CONFLICT_REPLACE)
        // Picks the greatest version by compare; with equal at values, device ids "a" and "b" make
        // "b" win. The non-null assertion holds because a row was just inserted.
        val winner=readableDatabase.rawQuery("SELECT event FROM versions WHERE kind=? AND key=?", arrayOf(kind,key)).use { cursor ->
            generateSequence{ if(cursor.moveToNext()) JSONObject(cursor.getString(0)) else null }.maxWithOrNull(::compare)!!
        }
        db.insertWithOnConflict("records",null,ContentValues().apply{put("kind",kind);put("key",key);put("event",winner.toString())},SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Builds a new local event and, inside one transaction, applies it and queues it in outbox. A
     * device id is generated and stored on the first write, and sequence increases by one per
     * call.
     */
    @Synchronized fun write(kind:String,key:String,operation:String, value:JSONObject?, importedAt:Long?=null):JSONObject {
        // History can only be set, never removed; any other kind is rejected.
        require(kind in listOf("history","favorite","search","preference","recommendation")); require(!(kind == "history" && operation != "set")) { "TV 不允许删除历史记录" }
        val db=writableDatabase; db.beginTransaction(); try {
            var device=setting("deviceId").ifBlank { UUID.randomUUID().toString().also{setSetting("deviceId",it)} }
            val sequence=setting("sequence","0").toLong()+1; setSetting("sequence",sequence.toString())
            // Estimated server time: the local clock plus the stored clockOffset.
            val serverNow=System.currentTimeMillis()+setting("clockOffset","0").toLong()
            // Timestamps stay increasing unless the clock drifts more than five minutes: previous
            // 1000 with serverNow 900 gives 1001; previous 1000000 with serverNow 600000 differs
            // by 400000, so at is 600000. An importedAt value is used as given.
            val previousTime=setting("lastTime","0").toLong(); val at=importedAt ?: maxOf(serverNow, if(abs(previousTime-serverNow)>300_000) serverNow else previousTime+1)
            if(importedAt == null) setSetting("lastTime", at.toString())
            val event=JSONObject().put("id",UUID.randomUUID().toString()).put("deviceId",device).put("seq",sequence).put("kind",kind).put("key",key).put("op",operation).put("at",at).put("value",value ?: JSONObject.NULL)
            // Removes the previous winner's outbox entry for this item, if any, so at most the
            // latest local change per key stays queued; a remote event's id matches nothing.
            record(kind,key)?.let{db.delete("outbox","id=?",arrayOf(it.getString("id")))}
            apply(event)
            db.insertWithOnConflict("outbox",null,ContentValues().apply{put("id",event.getString("id"));put("event",event.toString())},SQLiteDatabase.CONFLICT_REPLACE)
            db.setTransactionSuccessful(); return event
        } finally { db.endTransaction() }
    }

    /**
     * Returns the set events of a kind, newest first, excluding any that are not newer than the
     * kind's "*" clear record.
     */
    @Synchronized fun rows(kind:String):List<JSONObject> {
        val clear=record(kind,"*")
        return readableDatabase.rawQuery("SELECT event FROM records WHERE kind=? AND key<>'*'", arrayOf(kind)).use { cursor ->
            generateSequence{ if(cursor.moveToNext()) JSONObject(cursor.getString(0)) else null }.filter{it.getString("op")=="set" && (clear==null || compare(it, clear)>0)}.sortedWith{a,b->compare(b,a)}.toList()
        }
    }
    /**
     * There is no ORDER BY, so which events are returned, up to limit, follows SQLite's row order.
     */
    @Synchronized fun pending(limit:Int=256):List<JSONObject> = readableDatabase.rawQuery("SELECT event FROM outbox LIMIT ?", arrayOf(limit.toString())).use{ generateSequence{ if(it.moveToNext()) JSONObject(it.getString(0)) else null }.toList() }
    @Synchronized fun recommendationProfile():JSONObject {
        // Copies each value object before adding updatedAt, so stored events are not mutated.
        fun values(kind:String) = JSONArray(rows(kind).map{ JSONObject(it.getJSONObject("value").toString()).put("updatedAt",it.getLong("at")) })
        // Preferences become a flat map from each key to the value field inside its event value.
        return JSONObject().put("serverTime",System.currentTimeMillis()+setting("clockOffset","0").toLong()).put("history",values("history")).put("favorites",values("favorite")).put("recommendationSignals",values("recommendation")).put("preferences",JSONObject().apply{ rows("preference").forEach{put(it.getString("key"),it.getJSONObject("value").opt("value"))} })
    }
    /**
     * Remote events are applied in canonical mode and acknowledged ids are removed from outbox;
     * everything commits together, so an exception from any event rolls back the whole batch.
     */
    @Synchronized open fun merge(events:List<JSONObject>, acked:List<String> = emptyList()) { val db=writableDatabase; db.beginTransaction(); try { events.forEach{apply(it,true)}; acked.forEach{db.delete("outbox","id=?",arrayOf(it))}; db.setTransactionSuccessful() } finally{db.endTransaction()} }
    /**
     * Clears outbox and requeues every current record, including remote-origin winners and "*"
     * markers, as one transaction.
     */
    @Synchronized fun snapshotForNewTarget() { val db=writableDatabase; db.beginTransaction(); try { db.delete("outbox",null,null); db.rawQuery("SELECT event FROM records", null).use{ while(it.moveToNext()) { val event=JSONObject(it.getString(0)); db.insertWithOnConflict("outbox",null,ContentValues().apply{put("id",event.getString("id"));put("event",event.toString())},SQLiteDatabase.CONFLICT_REPLACE) } }; db.setTransactionSuccessful() } finally{db.endTransaction()} }
}
