/*
 * Loads the manifest from the current server address into manifest and stav, and can hand it
 * straight to instaluj. nacita covers only the fetch and is reset in finally whether the fetch
 * succeeds or throws. Any exception, not just network errors, leads to the error path.
 */
package cz.aldador.genericinstaller

import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Akce „Zkontrolovat“: zjistí na serveru aktuální verzi aplikace.
 * Když se to nepodaří, zobrazí chybu a otevře nastavení serveru.
 *
 * [pakNainstaluj] = hned poté provést i samotnou instalaci.
 */
internal suspend fun MainActivity.zkontroluj(
    pakNainstaluj: Boolean,
    nacita: MutableState<Boolean>,
    stav: MutableState<Stav?>,
    serverAddress: MutableState<String>,
    manifest: MutableState<Manifest?>,
    scope: CoroutineScope,
    nainstalovano: Pair<Int, String>?,
    instaluje: MutableState<Boolean>,
    serverOtevren: MutableState<Boolean>,
) {
        nacita.value = true
        stav.value = Stav("Zjišťuje se verze na serveru…", prubeh = -1f)
        try {
            // Volání běží na IO dispatcheru, aby neblokovalo UI vlákno.
            try {
                val u = withContext(Dispatchers.IO) {
                    fetchUpdateJson(serverAddress.value)
                }
                manifest.value = u
                stav.value = Stav("Na serveru je verze ${u.versionName}.")
                // instaluj returns right after launching, so nacita goes false while installation
                // continues, tracked by instaluje.
                if (pakNainstaluj) instaluj(scope, nainstalovano, instaluje, serverAddress, stav, u)
            } catch (e: Exception) {
                Log.w(TAG, "Fetch failed", e)
                // Clearing it keeps a manifest from an earlier successful check from being offered
                // after this failure.
                manifest.value = null
                serverOtevren.value = true
                stav.value = Stav(
                    "Verzi se nepodařilo zjistit: ${popisChyby(e)}",
                    Druh.CHYBA
                )
            }
        } finally {
            nacita.value = false
        }
    }
