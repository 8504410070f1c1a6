package com.peldavo.nplayer.sdk

import android.net.Uri
import android.os.Looper
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A silent mono 16-bit PCM WAV of [millis] ms at 8 kHz, written to the app's cache folder. */
internal fun wavUri(millis: Int): Uri {
    val data = millis * 16
    val wav = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(data)
    val file = File(RuntimeEnvironment.getApplication().cacheDir, "$millis.wav")
    file.writeBytes(wav.array())
    return Uri.fromFile(file)
}

/**
 * Runs the main looper in 10 ms steps until [done] holds (at most 60 s of wall time, as a cold or
 * busy machine starts the player's threads slowly); the short sleep lets those threads run.
 */
internal fun idleUntil(done: () -> Boolean) {
    val end = System.nanoTime() + 60_000_000_000L
    while (System.nanoTime() < end) {
        if (done()) return
        Thread.sleep(2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }
    throw AssertionError("timed out")
}
