/*
 * instaluj starts runInstallation on the given scope and returns at once. runInstallation sets
 * instaluje for the duration of runSyncProcess and forwards each state it reports into stav, so
 * the UI follows progress.
 */
package cz.aldador.genericinstaller

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Spustí instalaci verze [m] na pozadí [scope]. */
internal fun MainActivity.instaluj(
    scope: CoroutineScope,
    nainstalovano: Pair<Int, String>?,
    instaluje: MutableState<Boolean>,
    serverAddress: MutableState<String>,
    stav: MutableState<Stav?>,
    m: Manifest,
) {
    scope.launch {
        runInstallation(m, nainstalovano, instaluje, serverAddress, stav)
    }
}

private suspend fun MainActivity.runInstallation(
    manifest: Manifest,
    nainstalovano: Pair<Int, String>?,
    instaluje: MutableState<Boolean>,
    serverAddress: MutableState<String>,
    stav: MutableState<Stav?>,
) {
        instaluje.value = true
        // The third argument is true only when the installed versionCode is higher than the
        // server's. For example, 12 against 10 gives true, and nothing installed gives -1, so
        // false.
        runSyncProcess(
            serverAddress.value,
            manifest.downloadUrl,
            (nainstalovano?.first ?: -1) > manifest.versionCode
        ) { stav.value = it }
        instaluje.value = false
    }
