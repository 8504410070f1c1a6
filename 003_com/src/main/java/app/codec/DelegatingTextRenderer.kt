/*
 * Forwards every renderer, capability and handler call to one TextRenderer and changes only how
 * certain subtitle formats are judged. Because getCapabilities returns the wrapper itself, track
 * selection sees the overridden supportsFormat. Enabling, rendering, position resets and messages
 * all reach the delegate in the order the player issues them. Stream, reading position, readiness
 * and end state live only in the delegate, and the wrapper holds no state beyond that reference.
 */
package app.codec

import android.os.Handler
import android.os.Message
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.Timeline
import androidx.media3.common.util.Clock
import androidx.media3.exoplayer.MediaClock
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.RendererCapabilities
import androidx.media3.exoplayer.RendererConfiguration
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.SampleStream
import androidx.media3.exoplayer.text.TextRenderer

class DelegatingTextRenderer(
    val delegate: TextRenderer,
) : Renderer, RendererCapabilities, Handler.Callback {
    override fun getName(): String {
        return delegate.name
    }

    override fun getTrackType(): Int {
        return delegate.trackType
    }

    override fun getCapabilities(): RendererCapabilities {
        // Returning this rather than the delegate keeps capability queries routed through
        // supportsFormat below. Returning the delegate would let the player see the delegate's own
        // answer for the cue formats filtered there.
        return this
    }

    override fun release() {
        delegate.release()
    }

    override fun supportsFormat(format: Format): Int {
        // Cues parsed from SubRip or WebVTT are reported as an unsupported subtitle type
        if (format.sampleMimeType == MimeTypes.APPLICATION_MEDIA3_CUES &&
            listOf(MimeTypes.APPLICATION_SUBRIP, MimeTypes.TEXT_VTT).contains(format.codecs)
        ) {
            // Example: sampleMimeType APPLICATION_MEDIA3_CUES with codecs TEXT_VTT lands here. The
            // same sample type with null codecs, or a plain TEXT_VTT sample type, falls through to
            // the delegate. create packs the support level into the capability int, with default
            // adaptive and tunneling flags.
            return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_SUBTYPE)
        }
        return delegate.supportsFormat(format)
    }

    override fun setListener(listener: RendererCapabilities.Listener) {
        delegate.setListener(listener)
    }

    override fun clearListener() {
        delegate.clearListener()
    }

    override fun init(index: Int, playerId: PlayerId, clock: Clock) {
        delegate.init(index, playerId, clock)
    }

    override fun getMediaClock(): MediaClock? {
        return delegate.mediaClock
    }

    override fun getState(): Int {
        return delegate.state
    }

    override fun enable(
        configuration: RendererConfiguration,
        formats: Array<Format>,
        stream: SampleStream,
        positionUs: Long,
        joining: Boolean,
        mayRenderStartOfStream: Boolean,
        startPositionUs: Long,
        offsetUs: Long,
        mediaPeriodId: MediaSource.MediaPeriodId
    ) {
        // All enable arguments pass through unchanged and in order. From here on, the delegate
        // owns the stream and reads samples from it during render.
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

    override fun replaceStream(
        formats: Array<Format>,
        stream: SampleStream,
        startPositionUs: Long,
        offsetUs: Long,
        mediaPeriodId: MediaSource.MediaPeriodId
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

    /**
     * Stream errors raised by the delegate propagate unchanged to the player.
     */
    override fun maybeThrowStreamError() {
        delegate.maybeThrowStreamError()
    }

    override fun resetPosition(positionUs: Long, sampleStreamIsResetToKeyFrame: Boolean) {
        // Seeks reset only the delegate's position and buffered cues, since the wrapper keeps no
        // position of its own.
        delegate.resetPosition(positionUs, sampleStreamIsResetToKeyFrame)
    }

    override fun setTimeline(timeline: Timeline) {
        delegate.setTimeline(timeline)
    }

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

    override fun handleMessage(messageType: Int, message: Any?) {
        // Player messages aimed at this renderer are passed on by type, so the delegate receives
        // the same messages it would get as a direct target.
        delegate.handleMessage(messageType, message)
    }

    override fun handleMessage(msg: Message): Boolean {
        // Handler.Callback form: a Message sent to a Handler built on this wrapper reaches the
        // delegate's own callback handling, and its boolean result is returned unchanged.
        return delegate.handleMessage(msg)
    }

    override fun supportsMixedMimeTypeAdaptation(): Int {
        return delegate.supportsMixedMimeTypeAdaptation()
    }
}
