/*
 * Decides whether the app is running on a build that matches a list of app-player patterns or on a
 * device that looks rooted, and reports the answer to a callback on the main thread. check
 * downloads a gzipped guard list over HTTP when the lists are not yet loaded. It falls back to the
 * bundled raw checklist when the request fails, the body is missing or parsing throws. load parses
 * the list into two lists and swaps both in under the object's lock. checkOnMainThread then tests
 * build fields, the su binary and the listed paths, in that order.
 */
package com.peldavo.nplayer.sdk

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import com.peldavo.nplayer.sdk.extensions.getEnv
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.zip.GZIPInputStream
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class MediaPlayerGuard(
    private val context: Context
) {
    /**
     * Replaced as a whole by load under synchronized(this) and never changed in place afterwards;
     * checkOnMainThread reads them on the main thread.
     */
    private var buildInfoPatterns = ArrayList<String>()
    private var rootedFilePaths = ArrayList<String>()

    fun check(callback: (Boolean) -> Unit) {
        synchronized(this) {
            // Both lists must be non-empty to skip the download, so a list with no entries of one
            // type makes every call download again.
            if (buildInfoPatterns.isNotEmpty() && rootedFilePaths.isNotEmpty()) {
                checkOnMainThread(callback)
                return
            }
        }

        val url = "https://app.example/guard/${context.getEnv()}/android.lst"
        val request = Request.Builder().url(url).build()
        // A new client is built for every download.
        val client = OkHttpClient()
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                try {
                    // A response with no body is read from the bundled checklist instead; the
                    // status code is not checked, so any body is parsed as a guard list.
                    val input = response.body?.byteStream() ?: run {
                        context.resources.openRawResource(R.raw.checklist)
                    }
                    load(input)
                } catch (e: Exception) {
                    Log.e("MediaPlayerGuard", "Failed to load guard list", e)
                    load(context.resources.openRawResource(R.raw.checklist))
                }
                checkOnMainThread(callback)
            }

            override fun onFailure(call: Call, e: IOException) {
                load(context.resources.openRawResource(R.raw.checklist))
                checkOnMainThread(callback)
            }
        })
    }

    // The guard list is a gzipped JSON document with a "block" array of typed entries.
    private fun load(input: InputStream) {
        // The GZIPInputStream constructor reads the gzip header, so non-gzip input throws here;
        // the raw stream is closed before rethrowing because no reader owns it yet.
        val buffer = try {
            GZIPInputStream(input)
        } catch (e: Exception) {
            input.close()
            throw e
        }
        // Closing the reader through use also closes the gzip and raw streams.
        val text = BufferedReader(InputStreamReader(buffer, Charsets.UTF_8), 8192).use {
            it.readText()
        }
        val json = JSONObject(text)
        val block = json.getJSONArray("block")
        val buildInfoPatterns = ArrayList<String>()
        val rootedFilePaths = ArrayList<String>()
        // Entries with any other type are ignored; a missing "type", "pattern" or "path" throws
        // JSONException to the caller.
        for (i in 0 until block.length()) {
            val item = block.getJSONObject(i)
            when (item.getString("type")) {
                "AppPlayer.BuildInfo" -> buildInfoPatterns.add(item.getString("pattern"))
                "RootedDevice.File" -> rootedFilePaths.add(item.getString("path"))
            }
        }
        // Both lists are built locally and published together, so a reader never sees one new list
        // paired with one old list.
        synchronized(this) {
            this.buildInfoPatterns = buildInfoPatterns
            this.rootedFilePaths = rootedFilePaths
        }
    }

    // Reports true for a matching app player build, an su binary outside the emulator, or an existing listed file.
    @Suppress("DEPRECATION")
    private fun checkOnMainThread(function: (Boolean) -> Unit) {
        // Runs on the main looper, so the callback always runs on the main thread even when check
        // was called from an OkHttp thread.
        Handler(Looper.getMainLooper()).post {
            if (matchesBuildInfo()) {
                function(true)
                return@post
            }
            val suPath = File("/system/xbin/su")
            if (suPath.exists()) {
                val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                // The su binary counts only when the product name does not start with "sdk" or
                // "google_sdk" and an Android ID is available.
                if (!Build.PRODUCT.startsWith("sdk") && !Build.PRODUCT.startsWith("google_sdk") && androidId != null) {
                    function(true)
                    return@post
                }
            }
            // False when no listed path exists, including when the list is empty.
            function(rootedFilePaths.any { File(it).exists() })
        }
    }

    // Build fields are joined with '`', which patterns write as ';'.
    private fun matchesBuildInfo(): Boolean {
        if (buildInfoPatterns.isEmpty()) return false
        // For example, patterns "a;b" and "c" become "(a`b)|(c)", matching either one.
        val buildInfoPattern = buildInfoPatterns.map { pattern -> pattern.replace(";", "`") }.joinToString("|") { "($it)" }
        // ABIs are sorted before joining, so their device order does not affect matching; a null
        // radio version is joined as the text "null".
        val buildParams = listOf(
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
        // Case-insensitive, and any match anywhere in the joined string counts.
        val regex = Regex(buildInfoPattern, RegexOption.IGNORE_CASE)
        return regex.containsMatchIn(buildParams)
    }
}
