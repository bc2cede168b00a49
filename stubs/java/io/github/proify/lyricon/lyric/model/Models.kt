// Stand-in for Lyricon's lyric model (Lyricon is a host program, not served): plain data classes.
package io.github.proify.lyricon.lyric.model

data class LyricWord(
    val begin: Long,
    val end: Long,
    val duration: Long,
    val text: String?
)

data class RichLyricLine(
    val begin: Long,
    val end: Long,
    val duration: Long,
    val isAlignedRight: Boolean,
    val text: String?,
    val words: List<LyricWord>?,
    val secondary: String?,
    val secondaryWords: List<LyricWord>?,
    val translation: String?,
    val translationWords: List<LyricWord>?,
    val roma: String?
)

data class Song(
    val id: String?,
    val name: String?,
    val artist: String?,
    val duration: Long,
    val lyrics: List<RichLyricLine>?
)
