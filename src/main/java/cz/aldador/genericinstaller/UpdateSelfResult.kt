/*
 * Same polling of the shared installResult as awaitInstallResult, returning the first non-null
 * value without any timeout.
 */
package cz.aldador.genericinstaller

import kotlinx.coroutines.delay

/** Čeká na výsledek instalace vlastní aktualizace. */
internal suspend fun MainActivity.updateSelfResult(): String? {
        while (MainActivity.installResult == null) delay(300)
        return MainActivity.installResult
    }
