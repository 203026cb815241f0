/*
 * Builds ExoPlayer renderers with separate decoder policies for video and audio, plus an optional
 * PCM-only audio sink. Video always gets platform MediaCodec renderers filtered by
 * VIDEO_HARDWARE_MEDIA_CODEC_SELECTOR, with no extension renderers and no decoder fallback,
 * whatever arguments the base class passes. Audio uses the default codec selector with fallback on
 * and adds the FFmpeg renderer only when its class loads. When PCM output is forced or processors
 * are supplied, buildAudioSink replaces the default sink.
 */
package com.valtenix.common.player

import android.content.Context
import android.media.AudioFormat
import android.os.Handler
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.util.Assertions
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.audio.AudioOffloadSupport
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.VideoRendererEventListener

/**
 * Audio: FFmpeg hardware-first/software-fallback when present, otherwise platform decoders.
 * Video: hardware MediaCodec only, unless no hardware decoder exists for the MIME type.
 */
class BodlePlaybackRenderersFactory(
    context: Context,
    private val forcePcmAudioOutput: Boolean,
    private val audioProcessors: Array<AudioProcessor> = emptyArray(),
    private val preferSoftwareAudioDecoder: Boolean = false,
) : DefaultRenderersFactory(context.applicationContext) {

    /**
     * Probing the class by name keeps the FFmpeg module optional; any load failure yields false.
     */
    private val hasFfmpegAudioRenderer: Boolean =
        runCatching { Class.forName(FFMPEG_AUDIO_RENDERER_CLASS) }.isSuccess

    /**
     * ON puts FFmpeg after the platform audio decoders and PREFER puts it first; without the class
     * the mode is OFF.
     */
    private val audioExtensionMode: Int = when {
        !hasFfmpegAudioRenderer -> EXTENSION_RENDERER_MODE_OFF
        preferSoftwareAudioDecoder -> EXTENSION_RENDERER_MODE_PREFER
        else -> EXTENSION_RENDERER_MODE_ON
    }

    init {
        // These are base-level defaults; both build overrides below pass their own mode, selector
        // and fallback flag.
        setExtensionRendererMode(EXTENSION_RENDERER_MODE_OFF)
        setEnableDecoderFallback(false)
        setMediaCodecSelector(VIDEO_HARDWARE_MEDIA_CODEC_SELECTOR)
        if (forcePcmAudioOutput) {
            // Turns off the base class's float output flag; the custom sink also disables float
            // output itself.
            setEnableAudioFloatOutput(false)
        }
        if (hasFfmpegAudioRenderer) {
            if (preferSoftwareAudioDecoder) {
                Log.i(AUDIO_DIAG_LOG_TAG, "FFmpeg audio: prefer software; video: hardware MediaCodec only")
            } else {
                Log.i(AUDIO_DIAG_LOG_TAG, "FFmpeg audio: hardware first, software fallback; video: hardware MediaCodec only")
            }
        } else {
            Log.w(AUDIO_DIAG_LOG_TAG, "FFmpeg audio renderer not present; platform audio/video decoders only")
        }
    }

    override fun buildVideoRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        eventHandler: Handler,
        eventListener: VideoRendererEventListener,
        allowedVideoJoiningTimeMs: Long,
        out: ArrayList<Renderer>,
    ) {
        // Ignores the incoming mode, selector and fallback flag, so video never uses extension
        // decoders or retries with a codec the selector excluded.
        super.buildVideoRenderers(
            context,
            EXTENSION_RENDERER_MODE_OFF,
            VIDEO_HARDWARE_MEDIA_CODEC_SELECTOR,
            false,
            eventHandler,
            eventListener,
            allowedVideoJoiningTimeMs,
            out,
        )
    }

    override fun buildAudioRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        audioSink: AudioSink,
        eventHandler: Handler,
        eventListener: AudioRendererEventListener,
        out: ArrayList<Renderer>,
    ) {
        // Audio passes DEFAULT with fallback enabled, so a failing audio decoder can be retried
        // with the next one in the list.
        super.buildAudioRenderers(
            context,
            audioExtensionMode,
            MediaCodecSelector.DEFAULT,
            true,
            audioSink,
            eventHandler,
            eventListener,
            out,
        )
    }

    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean,
    ): AudioSink {
        // Supplying processors alone is enough to switch to the PCM-only sink below, even when PCM
        // output is not forced.
        if (!forcePcmAudioOutput && audioProcessors.isEmpty()) {
            return Assertions.checkNotNull(
                super.buildAudioSink(
                    context,
                    enableFloatOutput,
                    enableAudioTrackPlaybackParams,
                ),
            )
        }

        // Lists only PCM encodings, with 10 as the maximum channel count, so compressed formats
        // are decoded to PCM instead of being passed through.
        val pcmOnlyCaps =
            AudioCapabilities(
                intArrayOf(
                    AudioFormat.ENCODING_PCM_8BIT,
                    AudioFormat.ENCODING_PCM_16BIT,
                    AudioFormat.ENCODING_PCM_24BIT_PACKED,
                    AudioFormat.ENCODING_PCM_32BIT,
                    AudioFormat.ENCODING_PCM_FLOAT,
                ),
                10,
            )

        val builder =
            DefaultAudioSink.Builder(context.applicationContext)
                .setAudioCapabilities(pcmOnlyCaps)
                .setEnableFloatOutput(false)
                .setEnableAudioTrackPlaybackParams(false)
                .setAudioOffloadSupportProvider(
                    object : DefaultAudioSink.AudioOffloadSupportProvider {
                        override fun getAudioOffloadSupport(
                            format: Format,
                            audioAttributes: AudioAttributes,
                        ): AudioOffloadSupport = AudioOffloadSupport.DEFAULT_UNSUPPORTED
                    },
                )

        if (audioProcessors.isNotEmpty()) {
            builder.setAudioProcessors(audioProcessors)
        }

        return builder.build()
    }

    companion object {
        private const val FFMPEG_AUDIO_RENDERER_CLASS = "androidx.media3.decoder.ffmpeg.FfmpegAudioRenderer"
        private const val AUDIO_DIAG_LOG_TAG = "BodlePlaybackAudio"
        private const val VIDEO_DIAG_LOG_TAG = "BodlePlaybackVideo"

        /**
         * For non-video MIME types it returns DEFAULT's list unchanged. For video it keeps only
         * hardware entries, in DEFAULT's order, and returns the full list only when none qualify.
         * For example, [c2.qti.avc.decoder, c2.android.avc.decoder] becomes just the first,
         * provided it reports hardware acceleration.
         */
        val VIDEO_HARDWARE_MEDIA_CODEC_SELECTOR: MediaCodecSelector = object : MediaCodecSelector {
            override fun getDecoderInfos(
                mimeType: String,
                requiresSecureDecoder: Boolean,
                requiresTunnelingDecoder: Boolean,
            ): List<MediaCodecInfo> {
                val all = MediaCodecSelector.DEFAULT.getDecoderInfos(
                    mimeType,
                    requiresSecureDecoder,
                    requiresTunnelingDecoder,
                )
                if (!MimeTypes.isVideo(mimeType)) {
                    return all
                }
                val hardware = all.filter(::isHardwareVideoCodec)
                if (hardware.isNotEmpty()) {
                    Log.i(VIDEO_DIAG_LOG_TAG, "video $mimeType → HW only: ${hardware.joinToString { it.name }}")
                    return hardware
                }
                Log.w(VIDEO_DIAG_LOG_TAG, "video $mimeType → no HW codec; allowing: ${all.joinToString { it.name }}")
                return all
            }
        }

        /**
         * A codec counts as hardware only if media3 reports it as hardware accelerated and not
         * software-only, and its lowercased name matches no software pattern. For example,
         * OMX.google.vp9.decoder fails on the omx.google. prefix.
         */
        private fun isHardwareVideoCodec(info: MediaCodecInfo): Boolean {
            if (info.softwareOnly) return false
            if (!info.hardwareAccelerated) return false
            val name = info.name.lowercase()
            return !(name.contains("ffmpeg") || name.contains("libvpx")) &&
                !(name.contains(".sw.") || name.contains("android.sw")) &&
                !name.startsWith("omx.google.") &&
                !name.startsWith("c2.android.")
        }
    }
}
