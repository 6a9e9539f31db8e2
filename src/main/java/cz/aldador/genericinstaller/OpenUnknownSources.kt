/*
 * Opens the system screen where the user can allow this app to install unknown apps, addressed to
 * it by a package: URI.
 */
package cz.aldador.genericinstaller

import android.content.Intent
import android.net.Uri
import android.provider.Settings

internal fun MainActivity.openUnknownSourcesSettings() {
        startActivity(
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:$packageName")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
