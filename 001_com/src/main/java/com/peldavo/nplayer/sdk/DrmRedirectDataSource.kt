package com.peldavo.nplayer.sdk

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.TransferListener
import java.net.UnknownHostException

/**
 * Opens the media through its DRM session URI (or the URI with the access token). When the host
 * of that URI can not be resolved, the stream is re-opened against the DRM agent's localhost URI.
 */
class DrmRedirectDataSource(
    private val delegate: DefaultDataSource
) : DataSource {
    /**
     * The access-token URI is used only when the URI gives no session URI.
     */
    override fun open(dataSpec: DataSpec): Long {
        val sessionUri =
            dataSpec.uri.getSessionUri() ?: dataSpec.uri.getWithAccessToken()
        try {
            return delegate.open(dataSpec.withUri(sessionUri))
        } catch (e: Exception) {
            // Only an exception whose cause is UnknownHostException leads to a retry. Any other
            // failure, including an UnknownHostException thrown directly, is rethrown.
            if (e.cause is UnknownHostException) {
                val localhostUri = DrmAgent.shared.localhostUri
                // Path and query of the session URI are kept. Only the scheme and authority are
                // swapped for the agent's localhost ones.
                val newUri = sessionUri.buildUpon()
                    .scheme(localhostUri.scheme)
                    .encodedAuthority(localhostUri.authority)
                    .build()
                // The failed attempt is closed before the same delegate is opened again.
                delegate.close()
                return delegate.open(dataSpec.withUri(newUri))
            }
            throw e
        }
    }

    override fun addTransferListener(transferListener: TransferListener) {
        delegate.addTransferListener(transferListener)
    }

    override fun getUri(): Uri? {
        return delegate.uri
    }

    override fun close() {
        delegate.close()
    }

    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
        return delegate.read(buffer, offset, readLength)
    }
}
