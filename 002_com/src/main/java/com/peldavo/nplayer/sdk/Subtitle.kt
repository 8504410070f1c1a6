/*
 * Loads subtitle data from a content, file or HTTP(S) Uri and turns the raw bytes into a Subtitle
 * holding text tracks. Both load overloads end in parse, which hands the bytes to
 * PlayerAgent.shared and relabels one MIME type in the returned tracks. The callback overload
 * reports every outcome, failures included, as a Result. The suspend overload only bridges that
 * callback into a coroutine.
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
            // Resumes once with whatever Result the callback overload delivers, so errors arrive
            // as a failed Result rather than as a thrown exception.
            return suspendCancellableCoroutine {
                load(context, uri) { result -> it.resume(result) }
            }
        }

        /**
         * For content and file Uris the completion runs synchronously on the calling thread; for
         * http and https it runs later, on an OkHttp callback thread.
         */
        fun load(context: Context, uri: Uri, completion: (Result<Subtitle>) -> Unit) {
            when (uri.scheme) {
                "content" -> {
                    completion(kotlin.runCatching {
                        // A null stream from the resolver becomes a RuntimeException, which
                        // runCatching turns into a failed Result.
                        context.contentResolver.openInputStream(uri)?.use {
                            parse(it.readBytes())
                        } ?: throw RuntimeException("Failed to open content")
                    })
                }
                "http", "https" -> {
                    val request = Request.Builder().url(uri.toString()).build()
                    val client = OkHttpClient()

                    client.newCall(request).enqueue(object : Callback {
                        override fun onResponse(call: Call, response: Response) {
                            completion(kotlin.runCatching {
                                // A non-2xx status, e.g. 404, fails with IOException("HTTP 404")
                                // before the body is read.
                                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                                val body = requireNotNull(response.body).bytes()
                                parse(body)
                            })
                        }

                        override fun onFailure(call: Call, e: IOException) {
                            completion(Result.failure(e))
                        }
                    })
                }
                "file" -> {
                    completion(kotlin.runCatching {
                        FileInputStream(uri.path).use {
                            parse(it.readBytes())
                        }
                    })
                }
                else -> {
                    completion(Result.failure(IllegalArgumentException("Unsupported scheme: ${uri.scheme}")))
                }
            }
        }

        fun parse(data: ByteArray): Subtitle {
            val list = PlayerAgent.shared.parseSubtitle(data)
            return Subtitle(list.map {
                // Tracks reported as application/x-sami are relabelled application/smil+xml; all
                // other tracks pass through unchanged.
                if (it.mimeType == "application/x-sami") {
                    it.copy(mimeType = "application/smil+xml")
                }
                else {
                    it
                }
            })
        }
    }
}
