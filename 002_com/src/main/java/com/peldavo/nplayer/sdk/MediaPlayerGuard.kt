/*
 * Decides whether the current device should be blocked from playback and always reports the answer
 * on the main thread. getShared keeps one instance per process. check reuses cached block lists
 * when both are filled. Otherwise it downloads a gzip-compressed JSON list, falling back to the
 * bundled checklist resource when the body is missing, parsing fails or the request fails.
 * loadBlockList splits that list into build-info regex patterns and file paths and swaps both in
 * under the instance lock. performCheck then tests, in order, the build properties against the
 * patterns, an su binary outside emulators, and the listed paths, stopping at the first hit.
 */
package com.peldavo.nplayer.sdk

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import com.peldavo.nplayer.sdk.extensions.getEnv
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.GZIPInputStream
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

internal class MediaPlayerGuard(private val context: Context) {

    companion object {
        @Volatile
        private var instance: MediaPlayerGuard? = null
        /**
         * Double-checked locking on the volatile field; the context given on the first call is
         * kept, and contexts passed later are ignored.
         */
        internal fun getShared(context: Context): MediaPlayerGuard {
            return instance ?: synchronized(this) {
                instance ?: MediaPlayerGuard(context).apply { instance = this }
            }
        }

        private fun performCheck(guard: MediaPlayerGuard, callback: (Boolean) -> Unit) {
            // Each pattern becomes one parenthesised alternative, and ";" inside it is turned into
            // the backtick used to join the build fields below, so one pattern can span
            // neighbouring fields: "acme;x1" matches a BRAND ending in "acme" followed by a DEVICE
            // starting with "x1".
            val blocks = guard.blockPatterns.map { it.replace(";", "`") }.joinToString(separator = "|",
                transform = { "($it)" }
            )
            val blocked = listOf(
                Build.BOARD,
                Build.BOOTLOADER,
                Build.BRAND,
                Build.DEVICE,
                Build.DISPLAY,
                Build.FINGERPRINT,
                Build.HARDWARE,
                Build.HOST,
                Build.ID,
                Build.MANUFACTURER,
                Build.MODEL,
                Build.PRODUCT,
                Build.getRadioVersion(),
                Build.SUPPORTED_ABIS.sorted().joinToString(",")
            ).joinToString("`")

            // The emptiness test matters because an empty regex matches every string, so without
            // it a list with no patterns would block every device.
            if (blocks.isNotEmpty() && Regex(blocks, RegexOption.IGNORE_CASE).containsMatchIn(blocked)) {
                return callback(true)
            }

            // An emulator image or a missing android_id lets this check pass, and the path list
            // below is still consulted.
            val rooted = File("/system/xbin/su").exists()
            if (rooted) {
                // An su binary on a device that is not an emulator counts as rooted
                val androidId = Settings.Secure.getString(guard.context.contentResolver, "android_id")
                if (!Build.PRODUCT.startsWith("sdk") && !Build.PRODUCT.startsWith("google_sdk") && androidId != null) {
                    return callback(true)
                }
            }

            // Reports false when the path list is empty or none of the paths exist.
            callback(guard.blockedPaths.any { File(it).exists() })
        }
    }

    private var blockPatterns = arrayListOf<String>()
    private var blockedPaths = arrayListOf<String>()

    fun check(callback: (Boolean) -> Unit) {
        synchronized(this) {
            // Cached lists are reused only when both are non-empty, so a list lacking either entry
            // type makes every call download again.
            if (blockPatterns.isNotEmpty() && blockedPaths.isNotEmpty()) {
                return postCheck(callback)
            }
        }

        val request = Request.Builder()
            .url("https://app.vendor.example/guard/${context.getEnv()}/android.lst")
            .build()

        OkHttpClient().newCall(request).enqueue(object: Callback {
            override fun onResponse(call: Call, response: Response) {
                try {
                    // A response with no body is treated like a failed download and the bundled
                    // list is parsed instead.
                    val stream = response.body?.byteStream() ?: context.resources.openRawResource(R.raw.checklist)
                    loadBlockList(stream)
                } catch (e: Exception) {
                    Log.e("MediaPlayerGuard", "Failed to load guard list", e)
                    loadBlockList(context.resources.openRawResource(R.raw.checklist))
                } finally {
                    response.body?.close()
                }
                // The result is posted on every response path, after the list has been replaced.
                postCheck(callback)
            }

            override fun onFailure(call: Call, e: IOException) {
                loadBlockList(context.resources.openRawResource(R.raw.checklist))
                postCheck(callback)
            }
        }
        )
    }

    private fun postCheck(callback: (Boolean) -> Unit) {
        Handler(Looper.getMainLooper()).post {
            performCheck(this, callback)
        }
    }

    /**
     * The stream must be gzip-compressed JSON with a "block" array; entries of any other type are
     * skipped. Both lists are built locally and swapped together under the lock, so check never
     * sees half-filled lists.
     */
    private fun loadBlockList(stream: InputStream) {
        val gis = GZIPInputStream(stream).bufferedReader().use { it.readText() }
        val list = JSONObject(gis).getJSONArray("block")
        val m = arrayListOf<String>()
        val p = arrayListOf<String>()
        for (i in 0 until list.length()) {
            val item = list.getJSONObject(i)
            when (item.getString("type")) {
                "AppPlayer.BuildInfo" -> m.add(item.getString("pattern"))
                "RootedDevice.File" -> p.add(item.getString("path"))
            }
        }
        synchronized(this) {
            this.blockPatterns = m
            this.blockedPaths = p
        }
    }
}
