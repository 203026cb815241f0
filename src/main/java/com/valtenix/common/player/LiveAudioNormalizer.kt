/*
 * Scales 16-bit PCM toward a target loudness and remembers a gain for each live channel. Each
 * queueInput call measures the buffer's RMS, eases a loudness envelope toward it, and derives a
 * target gain clamped to the current mode's bounds. It then moves the current gain toward that
 * target and writes softly limited samples into pendingOutput, which getOutput hands over once.
 * onLiveChannelChanged runs on another thread. It stores the outgoing channel's gain, restores or
 * defaults the incoming one, and arms a bootstrap so that the next processed buffer reseeds the
 * envelope.
 */
package com.valtenix.common.player

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Real-time dynamic loudness manager for IPTV channels.
 *
 * Signal flow:
 * 1. RMS / envelope tracking
 * 2. Target loudness
 * 3. Gain calculation by mode
 * 4. Smoothing (attack/release)
 * 5. Soft limiter / anti-distortion
 * 6. Output
 */
internal class LiveAudioNormalizer : AudioProcessor {

    private var inputAudioFormat = AudioFormat.NOT_SET
    /**
     * Holds the latest processed bytes, already flipped for reading; it is swapped for an empty
     * buffer when handed out or discarded.
     */
    private var pendingOutput: ByteBuffer = ByteBuffer.allocateDirect(0).inNativeOrder()
    private var inputEnded = false

    private var mode: AudioAutoLevelMode = AudioAutoLevelMode.Normal

    /** UI / ExoPlayer thread — the swap happens in the next configure call */
    @Volatile
    private var pendingStreamId: Int? = null

    private var activeStreamId: Int? = null

    /**
     * Smoothed RMS on the normalized -1..1 scale, kept at or above MIN_RMS_FLOOR so that
     * targetRms() divided by it stays finite.
     */
    private var envelopeRms = MIN_RMS_FLOOR
    private var currentGain = 1f
    private var applyAgc: Boolean = false

    /**
     * Set on a channel change so that the next processed buffer sets the envelope directly instead
     * of smoothing toward it.
     */
    private var envelopeBootstrapPending = false
    private var envelopeSeed: Float = MIN_RMS_FLOOR
    /**
     * True when the new channel had no stored gain, which makes it eligible for the quiet-start
     * boost.
     */
    private var unknownChannelPending = false
    private var quietBoostBuffersRemaining = 0

    /**
     * Last gain per stream id, written on channel changes and on flush.
     */
    private val channelGainByStreamId = mutableMapOf<Int, Float>()

    fun setEnabled(value: Boolean) {
        applyAgc = value
    }

    fun setMode(value: AudioAutoLevelMode) {
        mode = value
    }

    /**
     * Runs on the UI thread while the playback thread may be in [queueInput] or [flush]: the gain
     * map, gain and envelope are only touched under this processor's lock.
     */
    @Synchronized
    fun onLiveChannelChanged(streamId: Int?) {
        pendingStreamId = streamId
        // The outgoing channel's gain must be saved before currentGain is overwritten below.
        activeStreamId?.let { channelGainByStreamId[it] = currentGain }
        activeStreamId = streamId

        // The clamp is needed because the stored gain may come from another mode with a wider
        // maximum.
        val remembered = streamId?.let { channelGainByStreamId[it] }?.coerceIn(gainBounds().first, gainBounds().second)
        currentGain = remembered ?: 1f

        // The seed is chosen so that target divided by seed equals the stored gain. For example,
        // with target 0.12 and a stored gain of 2.4 the seed is 0.05.
        envelopeSeed = if (remembered != null) {
            (targetRms() / remembered).coerceAtLeast(MIN_RMS_FLOOR)
        } else {
            MIN_RMS_FLOOR
        }
        envelopeRms = envelopeSeed
        envelopeBootstrapPending = true
        unknownChannelPending = remembered == null
        quietBoostBuffersRemaining = 0
    }

    @Throws(AudioProcessor.UnhandledAudioFormatException::class)
    @Synchronized
    override fun configure(inputAudioFormat: AudioFormat): AudioFormat {
        // Only 16-bit PCM is accepted, and the output format equals the input format.
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        }
        this.inputAudioFormat = inputAudioFormat
        pendingOutput = ByteBuffer.allocateDirect(0).inNativeOrder()
        inputEnded = false
        pendingStreamId?.let {
            activeStreamId = it
            pendingStreamId = null
        }
        return inputAudioFormat
    }

    override fun isActive(): Boolean = true

    @Synchronized
    override fun queueInput(inputBuffer: ByteBuffer) {
        if (inputEnded && !inputBuffer.hasRemaining()) return

        val bytesRemaining = inputBuffer.remaining()
        if (bytesRemaining == 0) return

        // While disabled, bytes pass through unchanged, but the envelope and gain state stay
        // frozen.
        if (!applyAgc) {
            appendPassthrough(inputBuffer, bytesRemaining)
            return
        }

        val sampleCount = bytesRemaining / 2
        if (sampleCount == 0) return

        ensureOutputCapacity(bytesRemaining)
        val outputBuffer = pendingOutput
        val inputOrder = inputBuffer.order()
        // Samples are read as little-endian, and the caller's byte order is restored after
        // reading.
        inputBuffer.order(ByteOrder.LITTLE_ENDIAN)

        var sumSq = 0.0
        val samples = ShortArray(sampleCount)
        for (i in 0 until sampleCount) {
            val sample = inputBuffer.short
            samples[i] = sample
            val normalized = sample / 32768f
            sumSq += normalized * normalized
        }
        inputBuffer.order(inputOrder)

        // One RMS value is taken per buffer, so the whole buffer shares a single gain.
        val instantRms = sqrt(sumSq / sampleCount).toFloat().coerceAtLeast(MIN_RMS_FLOOR)
        val envAttack = if (mode == AudioAutoLevelMode.Night) ENV_ATTACK_NIGHT else ENV_ATTACK_NORMAL
        val envRelease = if (mode == AudioAutoLevelMode.Night) ENV_RELEASE_NIGHT else ENV_RELEASE_NORMAL
        val gainAttack = if (mode == AudioAutoLevelMode.Night) GAIN_ATTACK_NIGHT else GAIN_ATTACK_NORMAL
        var gainRelease = if (mode == AudioAutoLevelMode.Night) GAIN_RELEASE_NIGHT else GAIN_RELEASE_NORMAL

        // On bootstrap the envelope takes the louder of the live RMS and the seed, so audio louder
        // than remembered lowers the gain at once.
        if (envelopeBootstrapPending) {
            envelopeRms = maxOf(instantRms, envelopeSeed).coerceAtLeast(MIN_RMS_FLOOR)
            // For an unknown, very quiet channel with an RMS of 0.01, the envelope becomes 0.0045.
            // The Normal target gain is then 0.12/0.0045 ≈ 26.7, which is clamped to 5.5.
            if (unknownChannelPending && instantRms < VERY_QUIET_RMS_THRESHOLD) {
                envelopeRms = (QUIET_ENVELOPE_SEED_FACTOR * instantRms).coerceAtLeast(MIN_RMS_FLOOR)
                quietBoostBuffersRemaining = QUIET_BOOST_BUFFER_COUNT
            }
            envelopeBootstrapPending = false
            unknownChannelPending = false
        } else {
            // The envelope follows rising levels quickly (attack) and falling levels slowly
            // (release).
            val envSmooth = if (instantRms > envelopeRms) envAttack else envRelease
            envelopeRms += (instantRms - envelopeRms) * envSmooth
        }

        val (minGain, maxGain) = gainBounds()
        val targetGain = (targetRms() / envelopeRms).coerceIn(minGain, maxGain)

        // For four buffers after a quiet start, the gain rises with the faster 0.38 coefficient.
        if (quietBoostBuffersRemaining > 0) {
            quietBoostBuffersRemaining--
            gainRelease = GAIN_RELEASE_QUIET_BOOTSTRAP
        }

        // A falling gain moves fast and a rising gain moves slowly. For example, going from 1
        // toward 5.5 at the Normal rate of 0.12 gives 1.54 after one buffer.
        val gainSmooth = if (targetGain < currentGain) gainAttack else gainRelease
        currentGain += (targetGain - currentGain) * gainSmooth

        outputBuffer.order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until sampleCount) {
            // Input is divided by 32768 but output is multiplied by 32767, so a full-scale
            // negative sample stays in range.
            var scaled = samples[i] / 32768f * currentGain
            scaled = softLimit(scaled)
            val out = (scaled * Short.MAX_VALUE).toInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                .toShort()
            outputBuffer.putShort(out)
        }
        // Flipping limits the buffer to the bytes just written, so getOutput returns exactly that
        // buffer.
        outputBuffer.order(ByteOrder.nativeOrder())
        outputBuffer.flip()
    }

    override fun queueEndOfStream() {
        inputEnded = true
    }

    override fun getOutput(): ByteBuffer {
        // Each processed buffer is returned once, and the reference is then dropped.
        if (!pendingOutput.hasRemaining()) return AudioProcessor.EMPTY_BUFFER
        val output = pendingOutput
        pendingOutput = ByteBuffer.allocateDirect(0).inNativeOrder()
        return output
    }

    override fun isEnded(): Boolean = inputEnded && !pendingOutput.hasRemaining()

    @Synchronized
    override fun flush() {
        pendingOutput = ByteBuffer.allocateDirect(0).inNativeOrder()
        inputEnded = false
        // A seed armed by a channel change survives a flush, so a flush right after switching
        // keeps the restored level.
        activeStreamId?.let { channelGainByStreamId[it] = currentGain }
        envelopeRms = if (envelopeBootstrapPending) {
            envelopeSeed.coerceAtLeast(MIN_RMS_FLOOR)
        } else {
            MIN_RMS_FLOOR
        }
    }

    @Synchronized
    override fun reset() {
        // The stored per-channel gains are kept; only the active channel and bootstrap state are
        // cleared.
        flush()
        currentGain = 1f
        envelopeSeed = MIN_RMS_FLOOR
        envelopeBootstrapPending = false
        unknownChannelPending = false
        quietBoostBuffersRemaining = 0
        activeStreamId = null
        pendingStreamId = null
    }

    private fun targetRms(): Float =
        if (mode == AudioAutoLevelMode.Night) TARGET_RMS_NIGHT else TARGET_RMS_NORMAL

    private fun gainBounds(): Pair<Float, Float> =
        if (mode == AudioAutoLevelMode.Night) {
            MIN_GAIN to MAX_GAIN_NIGHT
        } else {
            MIN_GAIN to MAX_GAIN_NORMAL
        }

    private fun appendPassthrough(inputBuffer: ByteBuffer, bytesRemaining: Int) {
        ensureOutputCapacity(bytesRemaining)
        val inputLimit = inputBuffer.limit()
        pendingOutput.put(inputBuffer)
        inputBuffer.position(inputLimit)
        pendingOutput.flip()
    }

    /**
     * An existing buffer is reused whenever it is large enough, and otherwise a buffer of exactly
     * the needed size is allocated.
     */
    private fun ensureOutputCapacity(bytes: Int) {
        if (pendingOutput.capacity() < bytes) {
            pendingOutput = ByteBuffer.allocateDirect(bytes).inNativeOrder()
        } else {
            pendingOutput.clear()
        }
    }

    private fun ByteBuffer.inNativeOrder(): ByteBuffer = order(ByteOrder.nativeOrder())

    /**
     * Values above 0.9 are compressed hyperbolically. An input of 1.0 has an excess of 0.1 and
     * gives 0.9 + 0.1/1.6 = 0.9625, while large inputs approach 0.9 + 1/6 ≈ 1.067, which the
     * caller's Short clamp then cuts.
     */
    private fun softLimit(sample: Float): Float {
        val absSample = abs(sample)
        if (absSample <= SOFT_KNEE) return sample
        val sign = if (sample >= 0f) 1f else -1f
        val excess = absSample - SOFT_KNEE
        val compressed = SOFT_KNEE + (excess / (1f + SOFT_RATIO * excess))
        return compressed * sign
    }

    private companion object {
        const val SOFT_KNEE = 0.9f
        const val SOFT_RATIO = 6f
        const val TARGET_RMS_NORMAL = 0.12f
        const val TARGET_RMS_NIGHT = 0.05f
        const val MIN_GAIN = 0.25f
        const val MAX_GAIN_NORMAL = 5.5f
        const val MAX_GAIN_NIGHT = 3f

        const val ENV_ATTACK_NORMAL = 0.42f
        const val ENV_RELEASE_NORMAL = 0.06f
        const val ENV_ATTACK_NIGHT = 0.22f
        const val ENV_RELEASE_NIGHT = 0.05f

        const val GAIN_ATTACK_NORMAL = 0.55f
        const val GAIN_RELEASE_NORMAL = 0.12f
        const val GAIN_ATTACK_NIGHT = 0.35f
        const val GAIN_RELEASE_NIGHT = 0.08f

        const val VERY_QUIET_RMS_THRESHOLD = 0.025f
        const val QUIET_ENVELOPE_SEED_FACTOR = 0.45f
        const val GAIN_RELEASE_QUIET_BOOTSTRAP = 0.38f
        const val QUIET_BOOST_BUFFER_COUNT = 4

        /**
         * The floor keeps RMS values away from zero so that gain divisions stay bounded.
         */
        const val MIN_RMS_FLOOR = 1e-4f
    }
}
