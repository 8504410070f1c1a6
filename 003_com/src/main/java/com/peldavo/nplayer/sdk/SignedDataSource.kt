/*
 * Rewrites every open request before it reaches a DefaultDataSource. The URI becomes the DRM
 * session URI when DrmAgent supplies one, or the access-token form otherwise, and playback
 * signature headers are attached. Reads, response headers and close pass straight to the delegate,
 * so the delegate holds all connection state. If opening fails with an UnknownHostException
 * anywhere in the cause chain, the request is retried once against the local server's scheme and
 * authority.
 */
package com.peldavo.nplayer.sdk

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.HttpUtil
import androidx.media3.datasource.TransferListener
import java.net.UnknownHostException

/**
 * A DataSource decorator that resolves DRM session URIs (or appends the access token
 * otherwise), attaches playback signature headers via DataSpec.withAdditionalHeaders and,
 * when the host cannot be resolved, retries the request against the local server.
 */
internal class SignedDataSource(private val delegate: DefaultDataSource) : DataSource {
    override fun addTransferListener(transferListener: TransferListener) {
        delegate.addTransferListener(transferListener)
    }

    override fun getUri(): Uri? = delegate.uri
    override fun getResponseHeaders(): Map<String, List<String>> = delegate.responseHeaders
    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int = delegate.read(buffer, offset, readLength)
    override fun close() = delegate.close()

    override fun open(dataSpec: DataSpec): Long {
        // Headers are built only for a session URI. The signature covers that URI plus the Range
        // header value derived from the same position and length as the DataSpec. A null URI or a
        // null signature yields an empty map, so no headers are added.
        fun buildSignedHeaders(uri: Uri?): Map<String, String> {
            val signerHashes = mutableMapOf<String, String>()
            if (uri != null) {
                // Position 100 with an unset length gives "bytes=100-". Position 0 with an unset
                // length gives null from the helper, and an empty string is signed instead.
                val rangeHeaderValue = HttpUtil.buildRangeRequestHeader(dataSpec.position, dataSpec.length) ?: ""
                val signature = DrmAgent.signSessionRequest(uri, rangeHeaderValue)
                if (signature != null) {
                    signerHashes["x-playback-signature"] = signature.signature
                    // The timestamp is printed as unsigned decimal, so a value with its top bit
                    // set is not sent as a negative number.
                    signerHashes["x-playback-timestamp"] = java.lang.Long.toUnsignedString(signature.timestamp)
                }
            }
            return signerHashes
        }

        val videoStream = dataSpec.uri.sessionUri
        val accessDataSpec = dataSpec.withUri(videoStream ?: dataSpec.uri.withAccessToken)

        try {
            return delegate.open(accessDataSpec.withAdditionalHeaders(buildSignedHeaders(videoStream)))
        } catch (e: Exception) {
            // Check if the exception chain contains UnknownHostException and attempt fallback
            var currentException: Throwable? = e
            // The delegate can wrap the lookup failure in other exceptions, so the whole cause
            // chain is searched rather than only the top exception.
            while (currentException != null) {
                if (currentException is UnknownHostException) {
                    // Redirect the request to the local server's scheme and authority
                    val localhostUri = DrmAgent.shared.localhostUri

                    // Only the scheme and authority are swapped; the path and query of the token
                    // or session URI stay as they were.
                    val updatedUri = accessDataSpec.uri.buildUpon()
                        .scheme(localhostUri.scheme)
                        .encodedAuthority(localhostUri.authority)
                        .build()

                    // Close the failed attempt before re-opening.
                    delegate.close()

                    // Headers are rebuilt from videoStream, not updatedUri, so the signature still
                    // covers the session URI. A failure here propagates with no further retry.
                    return delegate.open(accessDataSpec.withUri(updatedUri).withAdditionalHeaders(buildSignedHeaders(videoStream)))
                }
                currentException = currentException.cause
            }
            // Re-throw if no UnknownHostException is in the chain
            throw e
        }
    }
}
