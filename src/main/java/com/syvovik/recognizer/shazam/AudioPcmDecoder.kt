/*
 * Decodes the first audio track of a media file into one in-memory PCM byte array, with
 * MediaExtractor feeding a MediaCodec decoder. decodeToPcm runs one loop. Until input ends, each
 * pass moves one compressed sample into a free input buffer, then drains at most one output buffer
 * and appends its bytes; the loop stops when the decoder flags end of stream. The sample rate,
 * channel count and encoding are read from the codec's output format after decoding, not from the
 * track format. The codec and extractor are released in finally blocks whether decoding succeeds
 * or throws.
 */
package com.syvovik.recognizer.shazam

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.ByteArrayOutputStream

/** Interleaved little-endian PCM with the format the decoder reported. */
class DecodedPcm(
    val data: ByteArray,
    val sampleRate: Int,
    val channelCount: Int,
    val pcmEncoding: Int,
)

object AudioPcmDecoder {
    /**
     * Each dequeue waits up to 10 ms; a negative index just sends the loop round again.
     */
    private const val TIMEOUT_US = 10_000L

    /** Decodes the first audio track of the file; a file without one throws. */
    fun decodeToPcm(filePath: String): DecodedPcm {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(filePath)
            // Tracks are matched by the "audio/" MIME prefix, so the sound track of a video file
            // is found as well.
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw IllegalArgumentException("No audio track in $filePath")
            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track)
            // The MIME is non-null here because the track was chosen for having an audio MIME.
            val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            val out = ByteArrayOutputStream()
            try {
                codec.configure(format, null, null, 0)
                codec.start()
                val info = MediaCodec.BufferInfo()
                var inputDone = false
                var outputDone = false
                while (!outputDone) {
                    if (!inputDone) {
                        val inIndex = codec.dequeueInputBuffer(TIMEOUT_US)
                        if (inIndex >= 0) {
                            val size = extractor.readSampleData(codec.getInputBuffer(inIndex)!!, 0)
                            // A negative size means the extractor has no more samples; queueing an
                            // empty buffer flagged end of stream lets the codec flush what it
                            // still holds.
                            if (size < 0) {
                                codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputDone = true
                            } else {
                                // The extractor advances only after the current sample is queued,
                                // so no sample is skipped when no input buffer was free.
                                codec.queueInputBuffer(inIndex, 0, size, extractor.sampleTime, 0)
                                extractor.advance()
                            }
                        }
                    }
                    // Output is drained on every pass, even while input is still being fed, so the
                    // codec does not stall with all its buffers full.
                    val outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US)
                    if (outIndex >= 0) {
                        val buffer = codec.getOutputBuffer(outIndex)!!
                        // info.size bytes are copied starting at info.offset; the final
                        // end-of-stream buffer can be empty and then adds nothing.
                        val chunk = ByteArray(info.size)
                        buffer.position(info.offset)
                        buffer.get(chunk)
                        out.write(chunk)
                        codec.releaseOutputBuffer(outIndex, false)
                        outputDone = (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                    }
                }
                // Read after the loop, this format includes any format change the codec reported
                // while decoding.
                val outputFormat = codec.outputFormat
                // A format that names no encoding carries 16-bit samples.
                val encoding = if (outputFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                    outputFormat.getInteger(MediaFormat.KEY_PCM_ENCODING)
                } else {
                    AudioFormat.ENCODING_PCM_16BIT
                }
                return DecodedPcm(
                    data = out.toByteArray(),
                    sampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                    channelCount = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
                    pcmEncoding = encoding,
                )
            } finally {
                // stop can throw when the codec never started, for example if configure failed;
                // catching it lets release still run.
                runCatching { codec.stop() }
                codec.release()
            }
        } finally {
            extractor.release()
        }
    }
}
