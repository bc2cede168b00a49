/*
 * Receives audio that other apps open or share with this app, and starts a floating player service
 * to play it. Each launch or new intent runs handleIntent and then finishes the activity.
 * resolveExternalAudioIntent takes the URI from the intent, and looksLikeAudio accepts it by MIME
 * type or file extension. queryDisplayName reads a name for content URIs. Any exception on the way
 * is swallowed, and the request is dropped.
 */
package com.syvovik

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.provider.Settings

class ExternalAudioFloatingEntryActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent(intent)
        // The activity finishes whether or not the service was started.
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes a later getIntent return this newest intent.
        setIntent(intent)
        handleIntent(intent)
        finish()
    }

    private fun handleIntent(intent: Intent?) {
        if (intent == null) return

        val uri = resolveExternalAudioIntent(intent) ?: return

        // Keep read access across restarts when the sender granted a persistable permission.
        try {
            val takeRead =
                (intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0
            val takePersistable =
                (intent.flags and Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0
            // Both flags are required: without the persistable grant, takePersistableUriPermission
            // throws, and the empty catch swallows that.
            if (takeRead && takePersistable) {
                contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        } catch (_: Exception) {
        }

        // When overlay permission is missing, the settings screen for this package opens and the
        // audio is dropped, so the user has to open or share it again after granting.
        if (!Settings.canDrawOverlays(this)) {
            try {
                val req = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
                req.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(req)
            } catch (_: Exception) {
            }
            return
        }

        val displayName = queryDisplayName(uri)
        val svc = Intent(applicationContext, ExternalAudioFloatingPlayerService::class.java)
        // The action string and the "uri" and "display_name" extras are what the service receives;
        // the URI is passed as a string.
        svc.action = "com.syvovik.external_audio_floating_player.START"
        svc.putExtra("uri", uri.toString())
        if (!displayName.isNullOrBlank()) {
            svc.putExtra("display_name", displayName)
        }
        try {
            applicationContext.startService(svc)
        } catch (_: Exception) {
        }
    }

    private fun resolveExternalAudioIntent(intent: Intent): Uri? {
        val action = intent.action ?: return null
        return when (action) {
            Intent.ACTION_VIEW -> {
                val data = intent.data ?: return null
                // A type set on the intent takes priority; the resolver's type is used only as a
                // fallback, and it can be null, which leaves only the extension check.
                val type = intent.type ?: contentResolver.getType(data)
                if (!looksLikeAudio(type?.trim(), data)) return null
                data
            }
            Intent.ACTION_SEND -> {
                val streamUri = extractSingleSharedUri(intent) ?: return null
                val type = intent.type ?: contentResolver.getType(streamUri)
                if (!looksLikeAudio(type?.trim(), streamUri)) return null
                streamUri
            }
            else -> null
        }
    }

    /**
     * Only a single Uri in EXTRA_STREAM is accepted; a wrong extra type or any thrown exception
     * gives null.
     */
    private fun extractSingleSharedUri(intent: Intent): Uri? {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun looksLikeAudio(mimeType: String?, uri: Uri): Boolean {
        // Example: a null type with path "/Music/Song.MP3" gives mt "" and lowercased path
        // "/music/song.mp3", which matches ".mp3" and returns true.
        val mt = (mimeType ?: "").trim().lowercase()
        if (mt.startsWith("audio/")) return true
        val path = uri.path.orEmpty().lowercase()
        return path.endsWith(".mp3") ||
            path.endsWith(".m4a") ||
            path.endsWith(".flac") ||
            path.endsWith(".ogg") ||
            path.endsWith(".wav") ||
            path.endsWith(".aac")
    }

    private fun queryDisplayName(uri: Uri): String? {
        // Only content URIs are queried, so other schemes reach the service with no display_name.
        if (!uri.scheme.equals(ContentResolver.SCHEME_CONTENT, ignoreCase = true)) return null
        return try {
            val cursor =
                contentResolver.query(
                    uri,
                    arrayOf(OpenableColumns.DISPLAY_NAME),
                    null,
                    null,
                    null,
                ) ?: return null
            cursor.use { cur ->
                val idx = cur.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // A missing column or an empty cursor gives null, and a name that is blank after
                // trimming also becomes null.
                if (idx < 0 || !cur.moveToFirst()) return null
                cur.getString(idx)?.trim()?.ifEmpty { null }
            }
        } catch (_: Exception) {
            null
        }
    }
}
