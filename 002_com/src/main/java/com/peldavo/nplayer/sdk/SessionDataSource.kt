package com.peldavo.nplayer.sdk

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.TransferListener

/**
 * A [DataSource] that wraps a [DefaultDataSource] with session and access token handling.
 *
 * This class intercepts opening so that the URI is replaced by its session URI, or,
 * when there is none, by the URI with an access token.
 *
 * @property dataSource The underlying [DefaultDataSource] to delegate operations to.
 */
internal class SessionDataSource(val dataSource: DefaultDataSource) : DataSource {
    override fun read(buffer: ByteArray, offset: Int, readLength: Int) = dataSource.read(buffer, offset, readLength)

    /**
     * Reports the delegate's URI, so callers see the rewritten URI rather than the one in their
     * DataSpec.
     */
    override fun getUri(): Uri? = dataSource.uri

    override fun addTransferListener(transferListener: TransferListener) {
        dataSource.addTransferListener(transferListener)
    }

    override fun open(dataSpec: DataSpec): Long {
        // The session URI takes precedence; the access-token form is used only when getSessionUri
        // returns null. withUri keeps the other DataSpec fields, such as position and length.
        val sessionUri = dataSpec.uri.getSessionUri() ?: dataSpec.uri.getWithAccessToken()
        return dataSource.open(dataSpec.withUri(sessionUri))
    }

    override fun close() { dataSource.close() }
}
