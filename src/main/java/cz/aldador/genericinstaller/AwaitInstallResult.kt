/*
 * Polls the shared installResult every 300 ms with no timeout. It returns immediately if a result
 * is already set.
 */
package cz.aldador.genericinstaller

import kotlinx.coroutines.delay

/** Čeká na přijetí výsledku instalace (vyplněný broadcastem). */
internal suspend fun MainActivity.awaitInstallResult(): String? {
        while (MainActivity.installResult == null) delay(300)
        return MainActivity.installResult
    }
