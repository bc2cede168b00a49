/*
 * Shows the current lyric line in the status bar by one of two routes: an ongoing notification
 * whose ticker carries the lyric, or StatusBarLyricOverlayService. The notification route also
 * sets extra ticker flags that are read from Notification by reflection. updateLyric picks the
 * route through the lazy meizuSupported value and sends a blank lyric to stop, which tears down
 * both routes. The flag lookup and device check run at most once per instance, on first use, and
 * every later post and cancel reuses that result.
 */
package com.syvovik

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat

class StatusBarLyricManager(private val context: Context) {

    companion object {
        private const val NOTIFICATION_ID_LYRIC = 10001
        private const val CHANNEL_ID_LYRIC = "syvovik_status_bar_lyric"
        private const val CHANNEL_NAME_LYRIC = "\u72b6\u6001\u680f\u6b4c\u8bcd"
    }

    /**
     * Holds the two flag bits found by reflection; zero means the field was not found or held no
     * Int.
     */
    private data class MeizuTickerFlags(
        val alwaysShowTicker: Int,
        val onlyUpdateTicker: Int
    ) {
        /**
         * Both bits must be nonzero, so a partial lookup such as (4, 0) counts as unsupported.
         */
        val supported: Boolean
            get() = alwaysShowTicker != 0 && onlyUpdateTicker != 0
    }

    private val notificationManager: NotificationManager? =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

    /**
     * Resolved on first access and cached, so reflection runs once per manager.
     */
    private val meizuFlags: MeizuTickerFlags by lazy {
        resolveMeizuTickerFlags()
    }

    /**
     * Also true when only the build manufacturer or brand matches; the flags may then be zero, and
     * ORing zero into the notification flags leaves them unchanged.
     */
    private val meizuSupported: Boolean by lazy {
        meizuFlags.supported || isLikelyMeizuDevice()
    }

    fun updateLyric(
        lyric: String,
        isPlaying: Boolean,
        title: String?,
        artist: String?,
        album: String?,
        delayMs: Int?,
        overlayPosition: String?,
        overlayHorizontalOffsetDp: Int?,
        overlayTopOffsetDp: Int?,
        overlayTextScalePercent: Int?,
        overlayMaxChars: Int?,
        overlayTextColorArgb: Int?
    ) {
        // Trimming first means a lyric of only whitespace, such as " \n", counts as empty and
        // clears the display instead of posting.
        val safeLyric = lyric.trim()
        if (safeLyric.isEmpty()) {
            stop(title, artist, album)
        } else {
            // The overlay settings are passed only on the overlay route; the notification route
            // ignores them.
            if (meizuSupported) {
                notifyMeizuStatusBarLyric(safeLyric, isPlaying, title, artist, album)
            } else {
                StatusBarLyricOverlayService.startOrUpdate(
                    context = context,
                    lyric = safeLyric,
                    position = overlayPosition,
                    horizontalOffsetDp = overlayHorizontalOffsetDp,
                    topOffsetDp = overlayTopOffsetDp,
                    textScalePercent = overlayTextScalePercent,
                    maxChars = overlayMaxChars,
                    textColorArgb = overlayTextColorArgb
                )
            }
        }
    }

    fun stop(title: String? = null, artist: String? = null, album: String? = null) {
        cancelMeizuStatusBarLyric()
        StatusBarLyricOverlayService.stop(context)
    }

    private fun notifyMeizuStatusBarLyric(
        lyric: String,
        isPlaying: Boolean,
        title: String?,
        artist: String?,
        album: String?
    ) {
        // With no NotificationManager available, the call does nothing.
        val manager = notificationManager ?: return
        // On API 26 and later the channel must exist before the post, since the builder targets
        // CHANNEL_ID_LYRIC.
        ensureLyricChannel()

        val smallIcon = if (isPlaying) {
            R.drawable.ic_status_lyric_play
        } else {
            R.drawable.ic_status_lyric_pause
        }
        // A null or blank title falls back to the app label.
        val contentTitle = title?.trim().orEmpty().ifEmpty { appLabel() }
        // Newlines become spaces so a multi-line lyric fits the single-line ticker, e.g. "a\nb"
        // becomes "a b".
        val compactLyric = lyric.replace('\n', ' ').trim()
        val subText = artist?.trim().orEmpty()
        val notification = NotificationCompat.Builder(context, CHANNEL_ID_LYRIC)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setSmallIcon(smallIcon)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setShowWhen(false)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setContentTitle(contentTitle)
            .setContentText(compactLyric)
            .apply {
                if (subText.isNotEmpty()) {
                    setSubText(subText)
                }
            }
            .setTicker(compactLyric)
            .build()

        // FLAG_NO_CLEAR together with setOngoing stops the user from swiping the lyric
        // notification away.
        notification.flags = notification.flags or Notification.FLAG_NO_CLEAR
        // Flyme ticker extras: show the given icon next to the status bar lyric
        runCatching {
            // Wrapped in runCatching so a failure while writing these extras does not stop the
            // post.
            notification.extras.putBoolean("ticker_icon_switch", false)
            notification.extras.putInt("ticker_icon", smallIcon)
        }

        // These bits are set on the built Notification; when the lookup failed they are zero and
        // change nothing.
        notification.flags = notification.flags or meizuFlags.alwaysShowTicker
        notification.flags = notification.flags or meizuFlags.onlyUpdateTicker

        // Reposting under the same fixed id replaces the previous lyric instead of stacking
        // notifications.
        manager.notify(NOTIFICATION_ID_LYRIC, notification)
    }

    private fun cancelMeizuStatusBarLyric() {
        val manager = notificationManager ?: return
        // Without the reflected flags there is no ticker state to reset, so a plain cancel is
        // used.
        if (!meizuFlags.supported) {
            manager.cancel(NOTIFICATION_ID_LYRIC)
            return
        }
        ensureLyricChannel()
        // Post a notification without the ticker flags first so the status bar lyric is cleared, then cancel it
        val placeholder = NotificationCompat.Builder(context, CHANNEL_ID_LYRIC)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setSmallIcon(R.drawable.ic_status_lyric_pause)
            .setOngoing(false)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setShowWhen(false)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setContentTitle(appLabel())
            .setContentText("")
            .setTicker(null)
            .build()
        placeholder.flags = placeholder.flags or Notification.FLAG_NO_CLEAR
        // ANDing with the inverted bit clears it, e.g. 0b1010 and inv(0b0010) gives 0b1000, so the
        // placeholder carries neither ticker bit.
        placeholder.flags = placeholder.flags and meizuFlags.alwaysShowTicker.inv()
        placeholder.flags = placeholder.flags and meizuFlags.onlyUpdateTicker.inv()
        // A failed placeholder post is swallowed so the cancel below still runs.
        runCatching { manager.notify(NOTIFICATION_ID_LYRIC, placeholder) }
        manager.cancel(NOTIFICATION_ID_LYRIC)
    }

    /**
     * Any reflection failure, such as a missing field or denied access, yields (0, 0), which marks
     * the flags unsupported.
     */
    private fun resolveMeizuTickerFlags(): MeizuTickerFlags {
        return runCatching {
            MeizuTickerFlags(
                alwaysShowTicker = getStaticIntFieldStepwise(
                    Notification::class.java,
                    "FLAG_ALWAYS_SHOW_TICKER"
                ),
                onlyUpdateTicker = getStaticIntFieldStepwise(
                    Notification::class.java,
                    "FLAG_ONLY_UPDATE_TICKER"
                )
            )
        }.getOrDefault(MeizuTickerFlags(0, 0))
    }

    // Looks the static field up in the class and then its superclasses
    private fun getStaticIntFieldStepwise(target: Class<*>, fieldName: String): Int {
        // Walks up the superclass chain, because getDeclaredField only sees fields declared on
        // that exact class, non-public ones included.
        var current: Class<*>? = target
        while (current != null) {
            val field = try {
                current.getDeclaredField(fieldName)
            } catch (_: NoSuchFieldException) {
                current = current.superclass
                continue
            }
            field.isAccessible = true
            // The field is static, so the receiver is null; a non-Int value reads as 0 rather than
            // throwing.
            return field.get(null) as? Int ?: 0
        }
        // Reached only when no class in the chain declares the field; resolveMeizuTickerFlags
        // catches the exception.
        throw NoSuchFieldException(fieldName)
    }

    private fun ensureLyricChannel() {
        // Notification channels exist only from API 26, so older versions post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = notificationManager ?: return
        // An existing channel is reused unchanged, so this check is cheap before every post.
        if (manager.getNotificationChannel(CHANNEL_ID_LYRIC) != null) return
        // High importance, with sound, vibration, lights and badge all turned off, so posts stay
        // silent.
        val channel = NotificationChannel(
            CHANNEL_ID_LYRIC,
            CHANNEL_NAME_LYRIC,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            setSound(null, null)
            enableVibration(false)
            enableLights(false)
            setShowBadge(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            description = "\u7528\u4e8e Flyme \u539f\u751f\u72b6\u6001\u680f\u6b4c\u8bcd\u663e\u793a\u6b4c\u8bcd"
        }
        manager.createNotificationChannel(channel)
    }

    private fun appLabel(): String {
        return runCatching {
            // Falls back to a fixed name if the label lookup throws.
            context.packageManager.getApplicationLabel(context.applicationInfo).toString()
        }.getOrDefault("SyvoVik")
    }

    private fun isLikelyMeizuDevice(): Boolean {
        // Lowercasing makes the match case-insensitive; a null build value becomes an empty
        // string, which never matches.
        val maker = (Build.MANUFACTURER ?: "").lowercase()
        val brand = (Build.BRAND ?: "").lowercase()
        return maker.contains("meizu") || brand.contains("meizu")
    }
}
