/*
 * Downloads and installs a target app (BuildConfig.TARGET_APP_ID) from a configurable server, then
 * launches it, all from one Compose screen. Each onResume bumps a counter that restarts an effect,
 * which calls zkontroluj to fetch the JSON manifest with fetchUpdateJson. The install button
 * fetches the manifest again and then starts runSyncProcess, which calls download, promptUninstall
 * if needed, installAndAwait and installApk, and finally updateSelf. Progress comes back through a
 * report callback into the Compose state stav. The companion fields installResult, currentSession
 * and instalatorCeka are process-wide state shared with InstallReceiver. installResult is reset to
 * null before each commit and then polled until it holds a result.
 */
package cz.aldador.genericinstaller

import android.app.ActivityManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.Locale

/** Hlavní obrazovka instalátoru: stažení a instalace APK + spuštění cílové aplikace. */
class MainActivity : ComponentActivity() {

    /**
     * Log tag used by runSyncProcess, updateSelf and killTargetApp.
     */
    internal val TAG = "GenericInstaller"

    /**
     * Lazy, so the preferences are opened only after the Context exists. The file holds the saved
     * server address and the one-shot PREF_POKRACOVAT flag.
     */
    private val prefs: SharedPreferences by lazy { getSharedPreferences("installer_prefs", Context.MODE_PRIVATE) }

    // Instalátor nabízený serverem v posledním načteném manifestu.
    @Volatile
    private var installerUrl: String? = null

    /**
     * Installer version offered by the last manifest, or -1 when the field is absent. With -1, the
     * check installerVersionCode > BuildConfig.VERSION_CODE in runSyncProcess stays false for any
     * non-negative own version. It is volatile because fetchUpdateJson writes it on an IO thread.
     */
    @Volatile
    private var installerVersionCode = -1

    /**
     * Counter read by LaunchedEffect(obnov), so each change restarts the effect. It starts at 0,
     * and the effect ignores 0, so the first real check comes from the first onResume.
     */
    private var obnov by mutableIntStateOf(0)

    override fun onResume() {
        super.onResume()
        // The first onResume after onCreate changes 0 to 1, which starts the initial server check.
        // Later resumes, such as returning from the settings screen, check again.
        obnov++
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Address priority: the SERVER_URL intent extra, then the saved preference, then the build
        // default. For example, a launch carrying the extra overrides a previously typed address.
        val serverUrl = intent.getStringExtra("SERVER_URL") ?: prefs.getString("saved_server_url", null) ?: BuildConfig.DEFAULT_SERVER_URL

        // The flag is read once and removed at once, so the automatic continuation can happen on
        // this launch only.
        val pokracovatPoAktualizaci = prefs.getBoolean(PREF_POKRACOVAT, false)
        prefs.edit().remove(PREF_POKRACOVAT).apply()
        setContent {
            MaterialTheme(colorScheme = Barvy) {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    // Auto-install requires savedInstanceState == null, so recreating the activity
                    // (for example on rotation) does not start a second installation.
                    InstallerScreen(
                        serverUrl,
                        autoInstall = pokracovatPoAktualizaci && savedInstanceState == null
                    )
                }
            }
        }
    }

    @Composable
    private fun InstallerScreen(initialServerUrl: String, autoInstall: Boolean) {
        // Only the initial value comes from the parameter. remember keeps the user's edits across
        // recompositions.
        var serverAddress by remember { mutableStateOf(initialServerUrl) }
        var nacita by remember { mutableStateOf(false) }
        var stav by remember { mutableStateOf<Stav?>(null) }
        var manifest by remember { mutableStateOf<Manifest?>(null) }
        var instaluje by remember { mutableStateOf(false) }
        // Bez uložené adresy je karta serveru rovnou rozbalená.
        var serverOtevren by remember { mutableStateOf(initialServerUrl.isBlank()) }
        // Re-read from PackageManager only when stav or manifest changes. Status updates during an
        // install therefore refresh the shown installed version. The value is null when the app is
        // not installed.
        val installed = remember(stav, manifest) { getInstalledTarget() }
        val scope = rememberCoroutineScope()
        // While busy, the buttons and the address field are disabled and resume-triggered checks
        // are skipped.
        val zaneprazdnen = nacita || instaluje
        // Lets autoInstall apply only to the first check that actually runs.
        var prvni by remember { mutableStateOf(true) }

        // isDowngrade compares the installed version captured when the call is made. Installed 12
        // against server 10 gives true. Not installed gives -1 > 10, which is false.
        fun instaluj(m: Manifest) {
            scope.launch {
                instaluje = true
                try {
                    runSyncProcess(
                        serverAddress, m.downloadUrl,
                        isDowngrade = (installed?.first ?: -1) > m.versionCode,
                        report = { stav = it }
                    )
                } finally {
                    // Runs even if the coroutine is cancelled. runSyncProcess catches its own
                    // exceptions, so this mainly guarantees the busy flag is released.
                    instaluje = false
                }
            }
        }

        /** Načte manifest ze serveru; s [instalovat] pak rovnou spustí instalaci. */
        fun zkontroluj(instalovat: Boolean = false) {
            scope.launch {
                nacita = true
                try {
                    // The network read runs on the IO dispatcher. As a side effect,
                    // fetchUpdateJson sets installerUrl and installerVersionCode from this same
                    // manifest before instaluj can run.
                    val m = withContext(Dispatchers.IO) { fetchUpdateJson(serverAddress) }
                    manifest = m
                    serverOtevren = false
                    // Only an earlier error is cleared. An OK or INFO message from a finished
                    // install stays visible.
                    if (stav?.druh == Druh.CHYBA) stav = null
                    // instaluj launches its own coroutine, which runs independently of this check.
                    if (instalovat) instaluj(m)
                } catch (e: Exception) {
                    // On failure the Kasa card disappears and the server card opens, so the
                    // address can be corrected.
                    manifest = null
                    serverOtevren = true
                    stav = Stav("Nepodařilo se zkontrolovat server: ${popisChyby(e)}", Druh.CHYBA)
                } finally {
                    nacita = false
                }
            }
        }

        // Při každém návratu do aplikace (onResume) se server zkontroluje znovu.
        LaunchedEffect(obnov) {
            // obnov == 0 is the initial composition before any onResume. A blank address never
            // triggers a check.
            if (obnov != 0 && !zaneprazdnen && serverAddress.isNotBlank()) {
                val pokracovat = autoInstall && prvni
                // Cleared before checking, so later resumes never auto-install, even if this check
                // fails.
                prvni = false
                // prubeh = -1f selects an indeterminate progress bar in StavPruh.
                if (pokracovat) stav = Stav("Instalátor je aktualizovaný, pokračuje se aktualizací kasy…", prubeh = -1f)
                zkontroluj(pokracovat)
            }
        }

        Scaffold(
            topBar = { },
            content = { padding ->
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .verticalScroll(rememberScrollState()),
                    contentAlignment = Alignment.TopCenter
                ) {
                    Column(
                        modifier = Modifier
                            .widthIn(max = 640.dp)
                            .fillMaxWidth()
                            .padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        // stav?.let guards against the content being composed while stav is
                        // already null during the exit animation.
                        AnimatedVisibility(stav != null) {
                            stav?.let { StavPruh(it, zaneprazdnen) }
                        }

                        manifest?.let { m ->
                            val nainstalovana = installed?.first ?: -1
                            // True when the installed version is newer than the server's. This
                            // selects the downgrade warning, the red button and the
                            // uninstall-first path.
                            val novejsi = nainstalovana > m.versionCode
                            val stejna = nainstalovana == m.versionCode

                            Karta("Kasa") {
                                RadekVerze("Nainstalovaná", installed?.second ?: "není nainstalovaná")
                                RadekVerze("Na serveru", m.versionName)
                                when {
                                    novejsi -> Upozorneni("Na serveru je starší verze — kasa se nejdřív odinstaluje a pak nainstaluje znovu.")
                                    stejna -> Text("Kasa je aktuální.", color = Color(0xFF2E7D32), style = MaterialTheme.typography.bodyMedium)
                                }
                                // The button does not install the manifest currently shown. It
                                // re-fetches the manifest with instalovat = true, so installation
                                // always uses fresh server data and fresh installer fields.
                                Button(
                                    onClick = { zkontroluj(true) },
                                    enabled = !zaneprazdnen,
                                    modifier = Modifier.fillMaxWidth().height(52.dp),
                                    colors = if (novejsi) ButtonDefaults.buttonColors(
                                        containerColor = MaterialTheme.colorScheme.error,
                                        contentColor = MaterialTheme.colorScheme.onError
                                    ) else ButtonDefaults.buttonColors()
                                ) {
                                    if (instaluje) {
                                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp,
                                            color = LocalContentColor.current)
                                        Spacer(Modifier.width(8.dp))
                                    }
                                    // The order matters: the busy label wins, then downgrade, then
                                    // equal version, then not installed, and upgrade otherwise.
                                    // For example, installed -1 with server 5 shows the install
                                    // label.
                                    Text(
                                        when {
                                            instaluje -> "Probíhá instalace…"
                                            novejsi -> "Přejít na starší verzi ${m.versionName}"
                                            stejna -> "Přeinstalovat verzi ${m.versionName}"
                                            nainstalovana < 0 -> "Nainstalovat kasu ${m.versionName}"
                                            else -> "Aktualizovat kasu na ${m.versionName}"
                                        },
                                        fontWeight = FontWeight.SemiBold
                                    )
                                }
                                // The launch button appears only when a version of the target is
                                // installed.
                                if (nainstalovana >= 0) {
                                    OutlinedButton(
                                        onClick = { spustKasu(serverAddress) },
                                        enabled = !zaneprazdnen,
                                        modifier = Modifier.fillMaxWidth().height(48.dp)
                                    ) { Text("Spustit kasu") }
                                }
                            }
                        }

                        Karta("Server", podtitulek = if (serverOtevren) null else serverAddress,
                            otevreno = serverOtevren, prepni = { serverOtevren = !serverOtevren }) {
                            OutlinedTextField(
                                value = serverAddress,
                                onValueChange = {
                                    serverAddress = it
                                    prefs.edit().putString("saved_server_url", it).apply()
                                },
                                enabled = !zaneprazdnen,
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Adresa serveru") },
                                placeholder = { Text(BuildConfig.DEFAULT_SERVER_URL) },
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
                                singleLine = true
                            )
                            Button(
                                onClick = { zkontroluj() },
                                enabled = !zaneprazdnen && serverAddress.isNotBlank(),
                                modifier = Modifier.fillMaxWidth().height(48.dp)
                            ) {
                                if (nacita) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp,
                                    color = LocalContentColor.current)
                                else Icon(Icons.Default.Refresh, null, modifier = Modifier.size(18.dp))
                                Spacer(Modifier.width(8.dp))
                                Text(if (nacita) "Zjišťuje se…" else "Zkontrolovat verzi na serveru")
                            }
                        }
                    }
                }
            }
        )
    }

    @Composable
    private fun StavPruh(stav: Stav, zaneprazdnen: Boolean) {
        // The status kind picks the container and content colours. The content colour is also
        // reused for the spinner and progress bars.
        val (pozadi, obsah) = when (stav.druh) {
            Druh.CHYBA -> MaterialTheme.colorScheme.errorContainer to MaterialTheme.colorScheme.onErrorContainer
            Druh.OK -> MaterialTheme.colorScheme.tertiaryContainer to MaterialTheme.colorScheme.onTertiaryContainer
            Druh.INFO -> MaterialTheme.colorScheme.secondaryContainer to MaterialTheme.colorScheme.onSecondaryContainer
        }
        val tvar = RoundedCornerShape(12.dp)
        Surface(modifier = Modifier.fillMaxWidth(), shape = tvar, color = pozadi, contentColor = obsah) {
            Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The spinner replaces the icon only for INFO while busy. Errors and OK always
                    // show their icon.
                    if (zaneprazdnen && stav.druh == Druh.INFO) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp, color = obsah)
                    } else {
                        Icon(
                            when (stav.druh) {
                                Druh.CHYBA -> Icons.Default.Warning
                                Druh.OK -> Icons.Default.CheckCircle
                                Druh.INFO -> Icons.Default.Info
                            }, null, modifier = Modifier.size(20.dp)
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    Text(stav.text, style = MaterialTheme.typography.bodyLarge)
                }
                // null shows no bar, a negative value shows an indeterminate bar, and 0..1 shows a
                // determinate fraction. Bars are drawn only while busy.
                stav.prubeh?.let { p ->
                    if (zaneprazdnen) {
                        if (p < 0f) LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = obsah)
                        else LinearProgressIndicator(progress = { p }, modifier = Modifier.fillMaxWidth(), color = obsah)
                    }
                }
            }
        }
    }

    @Composable
    private fun RadekVerze(popisek: String, hodnota: String) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(popisek, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
            Text(hodnota, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyLarge)
        }
    }

    @Composable
    private fun Upozorneni(text: String) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Warning, null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.error)
            Spacer(Modifier.width(8.dp))
            Text(text, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        }
    }

    @Composable
    private fun Karta(
        titulek: String,
        podtitulek: String? = null,
        otevreno: Boolean = true,
        prepni: (() -> Unit)? = null,
        obsah: @Composable ColumnScope.() -> Unit
    ) {
        ElevatedCard(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.elevatedCardColors(containerColor = Color.White)) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The header is clickable only when prepni is given. The Kasa card passes none, so
                // it stays open.
                Row(
                    modifier = Modifier.fillMaxWidth().let { if (prepni != null) it.clickable { prepni() } else it },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(titulek, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.width(12.dp))
                    // orEmpty keeps the weighted slot even without a subtitle, so the arrow icon
                    // stays at the right edge.
                    Text(podtitulek.orEmpty(), style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, modifier = Modifier.weight(1f))
                    prepni?.let {
                        Icon(if (otevreno) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                            if (otevreno) "Sbalit" else "Rozbalit")
                    }
                }
                AnimatedVisibility(visible = otevreno) {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { obsah() }
                }
            }
        }
    }

    // --- Server + aktualizace --------------------------------------------------------

    private fun otevri(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            // 10 s to connect and 30 s per read, not for the whole transfer. Caches are off, so a
            // repeated manifest request reaches the server.
            connectTimeout = 10_000; readTimeout = 30_000; useCaches = false
        }

    /** Srozumitelný popis chyby sítě / serveru pro zobrazení v UI. */
    internal fun popisChyby(e: Throwable): String = when (e) {
        is UnknownHostException -> "server nebyl nalezen, zkontrolujte adresu"
        is ConnectException -> "server neodpovídá, běží a je kasa ve stejné síti?"
        is SocketTimeoutException -> "server neodpověděl včas"
        is MalformedURLException -> "neplatná adresa serveru (má začínat http://)"
        is FileNotFoundException -> "na serveru chybí soubor ${e.message?.substringAfterLast('/')}"
        is JSONException -> "server vrátil neplatnou odpověď"
        is IOException -> "chyba spojení (${e.message ?: e.javaClass.simpleName})"
        else -> e.message ?: e.javaClass.simpleName
    }

    /**
     * Načte manifest. Verze instalátoru, cíl i jeho adresa pocházejí z jednoho zdroje (manifestu).
     * Chybějící pole = starší/rozbitý server, nesmí se maskovat 0/prázdno.
     */
    internal fun fetchUpdateJson(server: String): Manifest {
        val base = if (server.endsWith("/")) server else "$server/"
        // For an HTTP error status, HttpURLConnection.getInputStream throws; a 404 throws
        // FileNotFoundException, which popisChyby turns into a message naming the missing file.
        val text = otevri("$base${BuildConfig.UPDATE_JSON_PATH}").getInputStream()
            .bufferedReader(Charsets.UTF_8).use { it.readText() }
        val j = JSONObject(text)
        // The installer fields are optional. optInt gives -1 and optString gives an empty string
        // when a field is missing, and the empty string becomes null here.
        installerVersionCode = j.optInt("installerVersionCode", -1)
        installerUrl = j.optString("installerUrl").ifBlank { null }
        // The three target fields are mandatory. getInt and getString throw JSONException when one
        // is missing, and the UI shows that as an invalid server response.
        return Manifest(
            versionCode = j.getInt("versionCode"),
            versionName = j.getString("versionName"),
            downloadUrl = j.getString("downloadUrl")
        )
    }

    /**
     * Returns -1 when the target is absent. promptUninstall polls for exactly that value.
     */
    private fun getInstalledTargetVersion() = getInstalledTarget()?.first ?: -1

    /** Nainstalovaná verze kasy + čitelné jméno. */
    private fun getInstalledTarget(): Pair<Int, String>? {
        return try {
            // Throws NameNotFoundException when the target is not installed, which is caught below
            // as null.
            val pInfo = packageManager.getPackageInfo(BuildConfig.TARGET_APP_ID, 0)
            // On API 28+ longVersionCode is narrowed to Int. Older versions use the deprecated int
            // field.
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode.toInt()
            else @Suppress("DEPRECATION") pInfo.versionCode
            val name = pInfo.versionName
            // Falls back to the numeric code as the display name when versionName is null.
            code to (name ?: code.toString())
        } catch (e: PackageManager.NameNotFoundException) { null }
    }

    internal fun spustKasu(server: String) {
        // Returns silently when the target has no launchable activity or is not installed.
        val launchIntent = packageManager.getLaunchIntentForPackage(BuildConfig.TARGET_APP_ID) ?: return
        // Passes the current server address so the launched app receives the same SERVER_URL.
        // NEW_TASK is also needed when this runs outside a foreground activity.
        startActivity(launchIntent.putExtra("SERVER_URL", server).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * The whole sequence runs on IO. report is called from that thread, and only startActivity
     * calls switch to Main.
     */
    internal suspend fun runSyncProcess(server: String, downloadUrlRel: String, isDowngrade: Boolean, report: (Stav) -> Unit) = withContext(Dispatchers.IO) {
        try {
            // Without the unknown-sources permission, the settings page opens and the run stops.
            // The user restarts after granting; the finally block still clears instalatorCeka.
            if (!packageManager.canRequestPackageInstalls()) {
                report(Stav("Povolte tomuto instalátoru „Instalace neznámých aplikací“ v otevřeném nastavení a zkuste to znovu.", Druh.CHYBA))
                withContext(Dispatchers.Main) {
                    startActivity(
                        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
                return@withContext
            }

            // Po kase se aktualizuje i instalátor, pokud server nabízí verzi vyšší než vlastní.
            instalatorCeka = installerUrl != null && installerVersionCode > BuildConfig.VERSION_CODE

            // The APK is downloaded before any uninstall, so a failed download leaves the
            // installed app untouched.
            val apkFile = download(server, downloadUrlRel, BuildConfig.DOWNLOADED_APK_NAME, "kasa", report)

            // The target is uninstalled first because installing a lower version code over an
            // installed one is refused. isConflict below catches the same refusal if isDowngrade
            // was stale.
            if (isDowngrade) {
                report(Stav("Na serveru je starší verze. Potvrďte odinstalaci kasy v systémovém okně…", prubeh = -1f))
                // false means the app was still present after the two-minute wait, for example
                // because the user cancelled the dialog.
                if (!promptUninstall()) {
                    report(Stav("Odinstalace nebyla potvrzena včas. Postup byl přerušen.", Druh.CHYBA)); return@withContext
                }
            }

            var state = installAndAwait(apkFile, server, report)
            // Retries exactly once after an uninstall, and only for signature or downgrade
            // conflicts. A null result (timeout) is not treated as a conflict.
            if (state != INSTALL_OK && isConflict(state)) {
                report(Stav("Nainstalovaná kasa má jiný podpis. Potvrďte její odinstalaci v systémovém okně…", prubeh = -1f))
                if (!promptUninstall()) {
                    report(Stav("Odinstalace nebyla potvrzena včas. Postup byl přerušen.", Druh.CHYBA)); return@withContext
                }
                state = installAndAwait(apkFile, server, report)
            }

            // Self-update runs only after the target installed successfully and instalatorCeka was
            // set for this run. The target is launched after updateSelf returns.
            if (state == INSTALL_OK && instalatorCeka) {
                updateSelf(server, report)
                withContext(Dispatchers.Main) { spustKasu(server) }
            }
            // Also reached after a failed self-update, so the OK message is shown in that case
            // too.
            report(
                when {
                    state == INSTALL_OK -> Stav("Hotovo! Kasa je nainstalovaná a spouští se.", Druh.OK)
                    // null means no result arrived within installAndAwait's five-minute wait.
                    state == null -> Stav("Instalace nebyla dokončena včas. Postup byl přerušen.", Druh.CHYBA)
                    else -> Stav("Instalace selhala: $state", Druh.CHYBA)
                }
            )
        } catch (e: Exception) {
            Log.e(TAG, "Sync failed", e)
            report(Stav("Instalace selhala: ${popisChyby(e)}", Druh.CHYBA))
        } finally {
            // Cleared on every exit path, including the permission early return and exceptions, so
            // a flag from one run never leaks into the next.
            instalatorCeka = false
        }
    }

    private fun download(server: String, urlRel: String, fileName: String, co: String, report: (Stav) -> Unit): File {
        val url = if (urlRel.startsWith("http")) urlRel else "${if (server.endsWith("/")) server else "$server/"}${BuildConfig.APK_BASE_PATH}$urlRel"
        // Uses the app-specific downloads directory. Any file left from an earlier run is removed
        // first.
        val apkFile = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName)
        if (apkFile.exists()) apkFile.delete()
        report(Stav("Stahuje se $co…", prubeh = -1f))
        val conn = otevri(url)
        // -1 when the server sends no length. The checks below then skip the total and the
        // fraction.
        val total = conn.contentLengthLong
        conn.getInputStream().use { input ->
            apkFile.outputStream().use { out ->
                val buf = ByteArray(64 * 1024)
                var downloaded = 0L
                var lastReported = 0L
                while (true) {
                    val n = input.read(buf); if (n < 0) break
                    out.write(buf, 0, n)
                    downloaded += n
                    // Reports only after roughly 256 KiB more data, or when the byte count reaches
                    // the known total. A 1 MiB file therefore gets about four updates instead of
                    // one per 64 KiB read.
                    if (downloaded - lastReported < 256 * 1024 && downloaded != total) continue
                    lastReported = downloaded
                    val stazeno = mb(downloaded)
                    val celkem = if (total > 0) " / ${mb(total)}" else ""
                    // A fraction of the total, so 5 MiB of 20 MiB gives 0.25. An unknown total
                    // gives -1 and an indeterminate bar.
                    val p = if (total > 0) downloaded.toFloat() / total else -1f
                    report(Stav("Stahuje se $co… $stazeno$celkem", prubeh = p))
                }
            }
        }
        return apkFile
    }

    /**
     * Divides by 2^20 and formats with the Czech locale, so 1_572_864 bytes becomes "1,5 MB" with
     * a decimal comma.
     */
    private fun mb(bajty: Long): String =
        String.format(Locale.forLanguageTag("cs-CZ"), "%.1f MB", bajty / 1_048_576.0)

    private suspend fun updateSelf(server: String, report: (Stav) -> Unit) {
        // Does nothing when the manifest offered no installer URL.
        val instalatorUrl = installerUrl ?: return
        try {
            // Uses a separate file name, so the target APK file is not overwritten.
            val apkFile = download(server, instalatorUrl, "installer-update.apk", "nový instalátor", report)
            report(Stav("Kasa je aktualizovaná. Nakonec se aktualizuje instalátor — potvrďte systémový dotaz. Instalátor se pak zavře, tím je vše hotovo.", prubeh = -1f))
            // Reset before committing, so the poll waits for this session's result and not for the
            // target install's earlier OK.
            installResult = null
            // Passing this app's own package makes installApk mark the broadcast as a self-update
            // through EXTRA_SELF.
            installApk(apkFile, server, packageName)
            // Polls every 500 ms for at most five minutes. The result is null on timeout.
            val state = withTimeoutOrNull(5 * 60_000L) {
                while (installResult == null) delay(500); installResult
            }
            // Úspěšná aktualizace instalátor ukončí, sem se tedy dojde jen při neúspěchu.
            Log.w(TAG, "Installer self-update failed: ${state ?: "timeout"}")
        } catch (e: Exception) {
            // Failures are only logged. The caller goes on to launch the target either way.
            Log.w(TAG, "Installer self-update failed", e)
        }
    }

    /** Odinstalaci poznáme podle toho, že cílová aplikace zmizela. */
    private suspend fun promptUninstall(): Boolean {
        // ACTION_DELETE opens the system uninstall confirmation. It is started on Main, and
        // NEW_TASK is added for the non-activity-task context.
        withContext(Dispatchers.Main) {
            startActivity(
                Intent(Intent.ACTION_DELETE, Uri.parse("package:${BuildConfig.TARGET_APP_ID}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
        // Polls every 500 ms for up to two minutes until the package disappears. It returns true
        // on removal and false on timeout. A cancelled dialog is only detected through the
        // timeout.
        return withTimeoutOrNull(2 * 60_000L) {
            while (getInstalledTargetVersion() != -1) delay(500)
            true
        } ?: false
    }

    private suspend fun installAndAwait(apkFile: File, server: String, report: (Stav) -> Unit): String? {
        // Stops the target's background processes before replacing its APK. Failures are logged in
        // killTargetApp and do not stop the install.
        report(Stav("Ukončuje se kasa…", prubeh = -1f))
        killTargetApp()
        val installer = packageManager.packageInstaller
        // Abandons any sessions this app still owns from earlier runs before creating a new one.
        // Errors on individual sessions are ignored.
        installer.mySessions.forEach { runCatching { installer.abandonSession(it.sessionId) } }

        report(Stav("Instaluje se kasa… Pokud se zobrazí systémový dotaz, potvrďte ho.", prubeh = -1f))
        // Cleared right before the commit, so the value the loop below sees belongs to this
        // installation.
        installResult = null
        installApk(apkFile, server)
        // Returns INSTALL_OK, another status string, or null when nothing arrives within five
        // minutes.
        return withTimeoutOrNull(5 * 60_000L) {
            while (installResult == null) delay(500)
            installResult
        }
    }

    /**
     * Substring matches on the result text. Both failure codes lead to the uninstall-and-retry
     * path in runSyncProcess.
     */
    private fun isConflict(state: String?): Boolean =
        state?.contains("INSTALL_FAILED_UPDATE_INCOMPATIBLE") == true ||
            state?.contains("INSTALL_FAILED_VERSION_DOWNGRADE") == true

    private fun killTargetApp() {
        try {
            (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                .killBackgroundProcesses(BuildConfig.TARGET_APP_ID)
        } catch (e: Exception) { Log.w(TAG, "Could not kill ${BuildConfig.TARGET_APP_ID}", e) }
    }

    private fun installApk(apkFile: File, server: String, appPackage: String = BuildConfig.TARGET_APP_ID) {
        val installer = packageManager.packageInstaller
        // A full install replaces the whole APK rather than adding split parts.
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // The session is bound to the given package, the target or this app itself.
        params.setAppPackageName(appPackage)
        val selfUpdate = appPackage == packageName
        val sessionId = installer.createSession(params)
        // The session id is stored in the process-wide companion field.
        currentSession = sessionId
        installer.openSession(sessionId).use { session ->
            session.openWrite("app.apk", 0, apkFile.length()).use { out ->
                apkFile.inputStream().use { it.copyTo(out) }
                // fsync makes the written bytes durable before the session is committed.
                session.fsync(out)
            }
            // An explicit broadcast to InstallReceiver carrying the server address and whether
            // this is a self-update.
            val intent = Intent(this, InstallReceiver::class.java)
                .setAction(InstallReceiver.ACTION_INSTALL_STATUS)
                .putExtra("SERVER_URL", server)
                .putExtra(InstallReceiver.EXTRA_SELF, selfUpdate)
            // On API 31+ the PendingIntent must be mutable so the system can add the install
            // status extras. FLAG_UPDATE_CURRENT replaces the extras of an existing matching
            // PendingIntent.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            // Using the session id as request code gives each session its own PendingIntent.
            val pending = PendingIntent.getBroadcast(this, sessionId, intent, flags)
            // The commit is asynchronous. The system may show a confirmation, and the outcome
            // comes back only through the broadcast.
            session.commit(pending.intentSender)
        }
    }

    /**
     * Process-wide state shared by every MainActivity instance and InstallReceiver. The fields are
     * volatile because they are written and read on different threads.
     */
    companion object {
        /**
         * The result value installAndAwait and runSyncProcess treat as success. Any other string
         * is a failure text.
         */
        const val INSTALL_OK = "OK"
        /**
         * Preference key read and removed in onCreate to decide whether to continue with the
         * update automatically.
         */
        private const val PREF_POKRACOVAT = "pokracovat_po_samoaktualizaci"

        // Po úspěšné instalaci kasy se má aktualizovat i instalátor.
        @Volatile
        var instalatorCeka = false

        // Výsledek poslední instalace; null, dokud nedoběhla.
        @Volatile
        var installResult: String? = null

        // Id právě probíhající instalační session.
        @Volatile
        var currentSession = -1
    }
}
