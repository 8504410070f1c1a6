/*
 * Wraps a TextRenderer so the player sees the same renderer except for which formats it accepts.
 * The player drives the usual lifecycle of init, enable, start, render, stop, disable and reset
 * through this object. Each of those steps is forwarded unchanged, so the state, stream and clock
 * always come from the delegate. The wrapper answers capability queries itself, which is what lets
 * its format filter take effect.
 */
package app.bridge

import android.os.Handler
import android.os.Message
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.Timeline
import androidx.media3.common.util.Clock
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.MediaClock
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.RendererCapabilities
import androidx.media3.exoplayer.RendererConfiguration
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.source.MediaSource.MediaPeriodId
import androidx.media3.exoplayer.source.SampleStream
import androidx.media3.exoplayer.text.TextRenderer

@UnstableApi
class TextRendererWrapper(private val delegate: TextRenderer) : Renderer, RendererCapabilities,
    Handler.Callback {
    override fun getName(): String {
        return delegate.name
    }

    override fun getTrackType(): Int {
        return delegate.trackType
    }

    /**
     * Returning this instead of the delegate's capabilities makes the player ask the
     * supportsFormat below. Returning the delegate's would skip the filter.
     */
    override fun getCapabilities(): RendererCapabilities {
        return this
    }

    /**
     * The match compares codecs exactly. For example, cues with codecs application/x-subrip are
     * refused, while cues whose codecs is null or any other value go to the delegate.
     */
    override fun supportsFormat(format: Format): Int {
        // Cues parsed from SubRip or WebVTT are reported as an unsupported subtype
        if (format.sampleMimeType == MimeTypes.APPLICATION_MEDIA3_CUES &&
            listOf(MimeTypes.APPLICATION_SUBRIP, MimeTypes.TEXT_VTT).contains(format.codecs)
        ) {
            // create fills the adaptive, tunneling and other flags with their not-supported
            // defaults, so only the subtype result counts.
            return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_SUBTYPE)
        }
        return delegate.supportsFormat(format)
    }

    /**
     * The delegate must be initialised before enable, because it keeps the index, player id and
     * clock that the player assigns here.
     */
    override fun init(index: Int, playerId: PlayerId, clock: Clock) {
        delegate.init(index, playerId, clock)
    }

    override fun getMediaClock(): MediaClock? {
        return delegate.mediaClock
    }

    override fun getState(): Int {
        return delegate.state
    }

    /**
     * All positions are in microseconds and pass through untouched, so the delegate's offset
     * arithmetic sees the same values the player sent.
     */
    override fun enable(
        configuration: RendererConfiguration,
        formats: Array<Format>,
        stream: SampleStream,
        positionUs: Long,
        joining: Boolean,
        mayRenderStartOfStream: Boolean,
        startPositionUs: Long,
        offsetUs: Long,
        mediaPeriodId: MediaPeriodId
    ) {
        delegate.enable(
            configuration,
            formats,
            stream,
            positionUs,
            joining,
            mayRenderStartOfStream,
            startPositionUs,
            offsetUs,
            mediaPeriodId
        )
    }


    override fun start() {
        delegate.start()
    }

    /**
     * The player calls this to move to the next period's stream without disabling. Forwarding it
     * keeps the delegate's read state continuous.
     */
    override fun replaceStream(
        formats: Array<Format>,
        stream: SampleStream,
        startPositionUs: Long,
        offsetUs: Long,
        mediaPeriodId: MediaPeriodId
    ) {
        delegate.replaceStream(formats, stream, startPositionUs, offsetUs, mediaPeriodId)
    }

    override fun getStream(): SampleStream? {
        return delegate.stream
    }

    override fun hasReadStreamToEnd(): Boolean {
        return delegate.hasReadStreamToEnd()
    }

    override fun getReadingPositionUs(): Long {
        return delegate.readingPositionUs
    }

    override fun setCurrentStreamFinal() {
        delegate.setCurrentStreamFinal()
    }

    override fun isCurrentStreamFinal(): Boolean {
        return delegate.isCurrentStreamFinal
    }

    @Throws(ExoPlaybackException::class)
    override fun maybeThrowStreamError() {
        delegate.maybeThrowStreamError()
    }

    @Throws(ExoPlaybackException::class)
    override fun resetPosition(positionUs: Long) {
        delegate.resetPosition(positionUs)
    }

    @Throws(ExoPlaybackException::class)
    override fun setTimeline(timeline: Timeline) {
        delegate.setTimeline(timeline)
    }

    @Throws(ExoPlaybackException::class)
    override fun render(positionUs: Long, elapsedRealtimeUs: Long) {
        delegate.render(positionUs, elapsedRealtimeUs)
    }

    override fun isReady(): Boolean {
        return delegate.isReady
    }

    override fun isEnded(): Boolean {
        return delegate.isEnded
    }

    override fun stop() {
        delegate.stop()
    }

    override fun disable() {
        delegate.disable()
    }

    override fun reset() {
        delegate.reset()
    }

    /**
     * Player messages reach the delegate by type, and the wrapper handles none of them itself.
     */
    @Throws(ExoPlaybackException::class)
    override fun handleMessage(messageType: Int, message: Any?) {
        delegate.handleMessage(messageType, message)
    }

    /**
     * Handler messages are passed to the delegate, which also implements Handler.Callback, and its
     * handled flag is returned.
     */
    override fun handleMessage(message: Message): Boolean {
        return delegate.handleMessage(message)
    }

    override fun supportsMixedMimeTypeAdaptation(): Int {
        return delegate.supportsMixedMimeTypeAdaptation()
    }
}
