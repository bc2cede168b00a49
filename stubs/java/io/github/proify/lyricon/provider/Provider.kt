// Stand-in for Lyricon's provider API (Lyricon is a host program, not served): the player keeps
// what it was last sent, which is what Lyricon would show.
package io.github.proify.lyricon.provider

import android.content.Context
import android.graphics.drawable.Drawable
import io.github.proify.lyricon.lyric.model.Song

class ProviderLogo private constructor(drawable: Drawable?) {
    companion object {
        fun fromDrawable(context: Context, resId: Int): ProviderLogo =
            ProviderLogo(context.getDrawable(resId))
    }
}

class RemotePlayer {
    var song: Song? = null
        private set
    var playing = false
        private set
    var position = 0L
        private set
    var text: String? = null
        private set
    var displayTranslation = false
        private set
    var displayRoma = false
        private set
    /** How many times each setter was called, so a run can tell whether something was sent. */
    var sends = 0
        private set

    fun setSong(song: Song?) { this.song = song; sends++ }
    fun setPlaybackState(playing: Boolean) { this.playing = playing; sends++ }
    fun setPosition(position: Long) { this.position = position; sends++ }
    fun sendText(text: String?) { this.text = text; sends++ }
    fun setDisplayTranslation(display: Boolean) { displayTranslation = display; sends++ }
    fun setDisplayRoma(display: Boolean) { displayRoma = display; sends++ }
}

class LyriconProvider internal constructor() {
    val player = RemotePlayer()

    /** Registering with the host is a no-op here, and may be repeated. */
    fun register() {}
}

object LyriconFactory {
    /** Every provider made is kept, so a run can reach the player the app sends to. */
    val providers = ArrayList<LyriconProvider>()

    fun createProvider(
        context: Context,
        packageName: String,
        playerPackageName: String,
        logo: ProviderLogo
    ): LyriconProvider = LyriconProvider().also { providers.add(it) }
}
