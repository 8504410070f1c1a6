/*
 * Decides whether the device is rooted or matches a blocked build, using a block list fetched over
 * HTTP with OkHttp. If the fetch or the parse fails, it falls back to the bundled raw resource.
 * check starts the fetch, load parses the list and swaps both lists under the object lock, and
 * postCallback then runs checkDeviceRooted on the main thread. The caller always gets its Boolean
 * on the main looper.
 */
package com.peldavo.nplayer.sdk

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import com.peldavo.nplayer.sdk.extensions.env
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

class MediaPlayerGuard(
    val context: Context
) {
    /**
     * Both lists are replaced as a whole by load rather than changed in place.
     */
    var blockedBuildPatterns = arrayListOf<String>()
    var rootedFilePaths = arrayListOf<String>()

    companion object {
        // Wraps a pattern in parentheses so that the later "|" alternation applies to the whole
        // pattern.
        private fun wrapAsGroup(pattern: String) : CharSequence {
            return "(${pattern})"
        }
    }

    /**
     * A blocked-build match returns true first. Next, if /system/xbin/su exists, the result is
     * true unless the product starts with sdk or google_sdk or ANDROID_ID is null. Otherwise the
     * result is whether any listed path exists, which is false for an empty list.
     */
    private fun checkDeviceRooted(function: (isRooted: Boolean) -> Unit) {
        if (matchesBlockedBuild()) {
            function(true)
            return
        }
        if (File("/system/xbin/su").exists()) {
            val androidId = Settings.Secure.getString(context.contentResolver,
                Settings.Secure.ANDROID_ID)
            if (Build.PRODUCT.startsWith("sdk") || Build.PRODUCT.startsWith("google_sdk")) {

            } else if (androidId == null) {

            } else {
                function(true)
                return
            }
        }
        function(rootedFilePaths.any {
            val file = File(it)
            file.exists()
        })
    }
    /**
     * Reads the "block" array. AppPlayer.BuildInfo entries supply "pattern" and RootedDevice.File
     * entries supply "path", while other types are ignored. A missing key throws JSONException.
     */
    private fun load(stream: InputStream) {
        // The guard list is delivered gzip-compressed
        val def = GZIPInputStream(stream).bufferedReader().use {
            it.readText()
        }
        val root = JSONObject(def)
        val children = root.getJSONArray("block")
        // The lists are built locally and assigned together under the lock, so a reader never sees
        // one new list paired with one old list.
        val blockedBuildPatterns = arrayListOf<String>()
        val rootedFilePaths = arrayListOf<String>()
        for (i in 0 until children.length()) {
            val child = children.getJSONObject(i)
           if (child.getString("type") == "AppPlayer.BuildInfo") {
               val pattern = child.getString("pattern")
               blockedBuildPatterns.add(pattern)
           } else if (child.getString("type") == "RootedDevice.File") {
               val path = child.getString("path")
               rootedFilePaths.add(path)
           }
        }
        synchronized(this) {
            this.blockedBuildPatterns = blockedBuildPatterns
            this.rootedFilePaths = rootedFilePaths
        }
    }
    fun check(callback: (isRooted: Boolean) -> Unit) {
        synchronized(this) {
            // Once both lists are loaded, the network is skipped and the device is checked at
            // once.
            if (blockedBuildPatterns.isNotEmpty() && rootedFilePaths.isNotEmpty()) {
                postCallback(callback)
                return
            }
        }
        val url = "https://app.vendor.example/guard/${context.env}/android.lst"
        val request = Request.Builder().url(url).build()
        val client = OkHttpClient()
        client.newCall(request).enqueue(object : Callback {
            // A network failure falls back to the bundled list.
            override fun onFailure(call: Call, e: IOException) {
                load(context.resources.openRawResource(R.raw.checklist))
                postCallback(callback)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // A null body or a parse error is thrown inside the try, so it also falls back
                    // to the bundled list.
                    response.use { load(it.body!!.byteStream()) }
                } catch (e: Exception) {
                    Log.e("MediaPlayerGuard", "Failed to load guard list", e)
                    load(context.resources.openRawResource(R.raw.checklist))
                }
                postCallback(callback)
            }
        })
    }

    fun postCallback(function: (isRooted: Boolean) -> Unit) {
        // OkHttp runs its callbacks on a background thread, so posting here moves the check and
        // the callback onto the main thread.
        Handler(Looper.getMainLooper()).post {
            checkDeviceRooted(function)
        }
    }
    fun matchesBlockedBuild(): Boolean {
        // Patterns use ";" as a field separator; build values are joined with "`"
        if (blockedBuildPatterns.isEmpty()) return false
        val pattern = blockedBuildPatterns.map {
            it.replace(";", "`")
        }.joinToString ("|") {
            wrapAsGroup(it)
        }
        val regex = Regex(pattern, RegexOption.IGNORE_CASE)

        // The lambda is invoked at once, and the string it builds is what the regex searches.
        return regex.containsMatchIn({
            // Sorting makes the ABI field independent of the order the device lists them in.
            // Commas keep the ABIs within a single "`"-separated field.
            val supportedABIS = Build.SUPPORTED_ABIS.sorted().joinToString(",")
            listOf(Build.BOARD,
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
            supportedABIS).joinToString("`")
        }())
    }
}
