/*
 * Loads subtitle data from an http, https, file or content Uri and parses it through the shared
 * PlayerAgent into a Subtitle. The callback loader picks a source by the Uri scheme and reads all
 * of its bytes. It wraps reading and parsing in runCatching, so errors arrive as a failed Result
 * instead of being thrown. The suspend loader only bridges that callback into a coroutine.
 */
package com.peldavo.nplayer.sdk

import android.content.Context
import android.net.Uri
import java.io.FileInputStream
import java.io.IOException
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class Subtitle(val tracks: List<TextTrack>) {
    companion object {
        suspend fun load(context: Context, uri: Uri): Result<Subtitle> {
            return suspendCancellableCoroutine { continuation ->
                load(context, uri) { result -> continuation.resume(result) }
            }
        }

        fun load(context: Context, uri: Uri, completion: (Result<Subtitle>)->Unit) {
            when (uri.scheme) {
                "http", "https" -> {
                    val client = OkHttpClient()
                    val request = Request.Builder()
                        .url(uri.toString())
                        .build()

                    // Here completion runs on OkHttp's callback thread, while the file and content
                    // branches call it synchronously on the caller's thread.
                    client.newCall(request).enqueue(object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            completion(Result.failure(e))
                        }

                        override fun onResponse(call: Call, response: Response) {
                            completion(runCatching {
                                // A non-2xx status such as 404 becomes a failure with the message
                                // "HTTP 404" before any body is read.
                                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                                parse(requireNotNull(response.body).bytes())
                            })
                        }
                    })
                }
                "file" -> {
                    completion(runCatching {
                        val stream = FileInputStream(uri.path)
                        stream.use {
                            parse(stream.readBytes())
                        }
                    })
                }
                "content" -> {
                    completion(runCatching {
                        // openInputStream can return null; that case is handled below by throwing
                        // inside runCatching.
                        val stream = context.contentResolver.openInputStream(uri)
                        stream.use {
                            if (it != null) {
                                parse(it.readBytes())
                            }
                            else {
                                throw RuntimeException("Failed to open content")
                            }
                        }
                    })
                }
                else -> {
                    // A Uri with no scheme also reaches this branch and reports "Unsupported
                    // scheme: null".
                    completion(Result.failure(IllegalArgumentException("Unsupported scheme: ${uri.scheme}")))
                }
            }
        }

        fun parse(data: ByteArray): Subtitle {
            val tracks = PlayerAgent.shared.parseSubtitle(data)

            // Tracks declared as application/x-sami are copied with the MIME type
            // application/smil+xml; all other tracks pass through unchanged.
            return Subtitle(tracks = tracks.map { track ->
                if (track.mimeType == "application/x-sami") {
                    return@map track.copy(mimeType = "application/smil+xml")
                }
                else {
                    return@map track
                }
            })
        }
    }
}
