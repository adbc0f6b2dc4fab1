package com.zennelin.tv

import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import java.io.IOException
import java.util.WeakHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Loads covers over HTTP off the main thread. A view shows a cover only while it still waits for
 * that url, so a recycled card never shows the cover of the row it had before.
 */
class ArtworkLoader(
    private val client: OkHttpClient = OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).build(),
) {
    private val main = Handler(Looper.getMainLooper())
    // Touched on the main thread only.
    private val waiting = WeakHashMap<ImageView, String>()

    fun load(url: String, view: ImageView) {
        clear(view)
        val address = url.toHttpUrlOrNull() ?: return
        waiting[view] = url
        client.newCall(Request.Builder().url(address).build()).enqueue(object : Callback {
            // A cover that can't be fetched leaves the card's plain background.
            override fun onFailure(call: Call, e: IOException) {}

            override fun onResponse(call: Call, response: Response) {
                val bytes = response.use { if (it.isSuccessful) it.body?.bytes() else null } ?: return
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
                main.post {
                    if (waiting[view] == url) {
                        waiting.remove(view)
                        view.setImageBitmap(bitmap)
                    }
                }
            }
        })
    }

    fun clear(view: ImageView) {
        waiting.remove(view)
        view.setImageDrawable(null)
    }
}
