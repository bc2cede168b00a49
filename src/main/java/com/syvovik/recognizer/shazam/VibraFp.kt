/*
 * Loads the vibra_fp native library and exposes its PCM fingerprint function.
 */
package com.syvovik.recognizer.shazam

object VibraFp {
    init {
        System.loadLibrary("vibra_fp")
    }

    external fun fromSignedPcmI16(rawPcm: ByteArray, sampleRate: Int, channelCount: Int): String
}
