/*
 * The HTTP source MediaPlaybackService builds over its own OkHttp client when media3's
 * OkHttpDataSource class cannot be loaded. One request per open: the DataSpec's method, body and
 * headers, a Range header from its position and length, and the factory's User-Agent. A response
 * outside 2xx fails the open with InvalidResponseCodeException. When the server ignores the range
 * and answers 200 from the start, the bytes before the position are skipped.
 */
package com.peldavo.nplayer.sdk

import android.net.Uri
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource.HttpDataSourceException
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException
import androidx.media3.datasource.HttpUtil
import java.io.IOException
import java.io.InputStream
import okhttp3.Call
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Data flows through open, then read, then close: open issues the request and leaves the stream at
 * the requested position, read counts bytes against the expected length, and close ends the
 * transfer and frees the response.
 */
@OptIn(UnstableApi::class)
internal class FallbackOkHttpDataSource(
    private val callFactory: Call.Factory,
    private val userAgent: String?
) : BaseDataSource(true) {

    /**
     * Each source gets the user agent set at the time it is created; a later setUserAgent call
     * reaches only sources created after it.
     */
    class Factory(private val callFactory: Call.Factory) : DataSource.Factory {
        private var userAgent: String? = null

        fun setUserAgent(userAgent: String?): Factory = apply { this.userAgent = userAgent }

        override fun createDataSource(): DataSource = FallbackOkHttpDataSource(callFactory, userAgent)
    }

    private var dataSpec: DataSpec? = null
    private var response: Response? = null
    private var stream: InputStream? = null
    /**
     * Stays C.LENGTH_UNSET when neither the spec's length nor the Content-Length is known, and
     * read then passes bytes through until the stream ends.
     */
    private var bytesToRead = C.LENGTH_UNSET.toLong()
    private var bytesRead = 0L
    private var opened = false

    override fun open(dataSpec: DataSpec): Long {
        this.dataSpec = dataSpec
        bytesRead = 0
        transferInitializing(dataSpec)

        val builder = Request.Builder().url(dataSpec.uri.toString())
        for ((name, value) in dataSpec.httpRequestHeaders) builder.header(name, value)
        HttpUtil.buildRangeRequestHeader(dataSpec.position, dataSpec.length)?.let { builder.header("Range", it) }
        userAgent?.let { builder.header("User-Agent", it) }
        // Setting the header explicitly keeps OkHttp from asking for gzip and unzipping on its
        // own, so offsets and lengths match the raw resource.
        if (!dataSpec.isFlagSet(DataSpec.FLAG_ALLOW_GZIP)) builder.header("Accept-Encoding", "identity")
        // A POST without a body sends an empty one, as OkHttp rejects a POST with a null body.
        val body = dataSpec.httpBody
            ?: if (dataSpec.httpMethod == DataSpec.HTTP_METHOD_POST) ByteArray(0) else null
        builder.method(dataSpec.httpMethodString, body?.toRequestBody())

        val response = try {
            callFactory.newCall(builder.build()).execute()
        } catch (e: IOException) {
            throw HttpDataSourceException.createForIOException(e, dataSpec, HttpDataSourceException.TYPE_OPEN)
        }
        this.response = response
        val responseBody = response.body!!

        if (!response.isSuccessful) {
            // A failure while reading the error body yields an empty array, so the status code
            // still reaches the exception.
            val errorBody = runCatching { responseBody.bytes() }.getOrDefault(ByteArray(0))
            val headers = response.headers.toMultimap()
            closeResponse()
            throw InvalidResponseCodeException(response.code, response.message, null, headers, dataSpec, errorBody)
        }

        stream = responseBody.byteStream()
        // With position 1000, a 206 answer already starts at byte 1000 and skips nothing, while a
        // 200 answer starts at byte 0 and 1000 bytes are discarded.
        val bytesToSkip = if (response.code == 200 && dataSpec.position != 0L) dataSpec.position else 0L
        bytesToRead = if (dataSpec.length != C.LENGTH_UNSET.toLong()) {
            dataSpec.length
        } else {
            // A Content-Length of 5000 with 1000 bytes to skip leaves 4000 to read; -1 means
            // unknown.
            responseBody.contentLength().let { if (it != -1L) it - bytesToSkip else C.LENGTH_UNSET.toLong() }
        }

        // Set before the skip, so a close after a failed skip still ends the transfer started
        // here.
        opened = true
        transferStarted(dataSpec)

        try {
            // Fewer bytes than the position before the stream ends means the position lies beyond
            // the resource.
            if (stream!!.discardBytes(bytesToSkip) < bytesToSkip) {
                throw HttpDataSourceException(
                    dataSpec, PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE, HttpDataSourceException.TYPE_OPEN
                )
            }
        } catch (e: IOException) {
            closeResponse()
            // The exception thrown above is rethrown as is, so its out-of-range code is kept.
            if (e is HttpDataSourceException) throw e
            throw HttpDataSourceException.createForIOException(e, dataSpec, HttpDataSourceException.TYPE_OPEN)
        }
        return bytesToRead
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        var readLength = length
        // With 4000 expected, 3900 read and 4096 asked for, only 100 are read; the next call finds
        // nothing left and reports end of input.
        if (bytesToRead != C.LENGTH_UNSET.toLong()) {
            val remaining = bytesToRead - bytesRead
            if (remaining == 0L) return C.RESULT_END_OF_INPUT
            readLength = minOf(readLength.toLong(), remaining).toInt()
        }
        val read = try {
            stream!!.read(buffer, offset, readLength)
        } catch (e: IOException) {
            throw HttpDataSourceException.createForIOException(e, dataSpec!!, HttpDataSourceException.TYPE_READ)
        }
        // End of stream is reported without changing the count or the transfer listeners.
        if (read == -1) return C.RESULT_END_OF_INPUT
        bytesRead += read
        bytesTransferred(read)
        return read
    }

    /**
     * OkHttp's response holds the request it answered, so after redirects this is the final URL;
     * before open it falls back to the spec's URI.
     */
    override fun getUri(): Uri? = response?.let { Uri.parse(it.request.url.toString()) } ?: dataSpec?.uri

    override fun getResponseHeaders(): Map<String, List<String>> = response?.headers?.toMultimap() ?: emptyMap()

    /**
     * Safe to repeat: transferEnded fires once per opened transfer, and closeResponse tolerates a
     * missing response.
     */
    override fun close() {
        if (opened) {
            opened = false
            transferEnded()
        }
        closeResponse()
    }

    private fun closeResponse() {
        response?.close()
        response = null
        stream = null
    }
}

/** Skips up to count bytes and returns how many were skipped before the end of the stream. */
private fun InputStream.discardBytes(count: Long): Long {
    // Reads in chunks of at most 4096 bytes; skipping 10000 reads 4096, 4096, then 1808.
    val scratch = ByteArray(4096)
    var skipped = 0L
    while (skipped < count) {
        val read = read(scratch, 0, minOf(scratch.size.toLong(), count - skipped).toInt())
        if (read == -1) break
        skipped += read
    }
    return skipped
}
