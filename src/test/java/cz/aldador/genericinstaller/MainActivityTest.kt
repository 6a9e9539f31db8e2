/*
 * Runs MainActivity under Robolectric against a local HTTP server that serves a temp folder. Each
 * test writes android_update.json and a copy of a prebuilt client APK into that folder, optionally
 * fakes an installed client version, launches the activity and waits for on-screen text.
 * SystemInstaller replaces the platform install session: commits queue up until ceka(..., system =
 * true) or an explicit dokonci call finishes them with a chosen status. Started activities such as
 * uninstall, settings and launching the client are read from Robolectric's shadow application in
 * the order they were started.
 */
package cz.aldador.genericinstaller

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.UpdateServer
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SystemInstaller::class])
class MainActivityTest {
    /**
     * Compose's AndroidUiDispatcher outlives the test and stops for good when Robolectric drops its posted message:
     * what the app's threads post last runs before Robolectric empties the looper.
     */
    @get:Rule(order = 0)
    val dobehne = object : ExternalResource() {
        // With order 0 this rule wraps the compose rule, so the sleep and the main-looper drain
        // run after the compose rule has torn down.
        override fun after() { Thread.sleep(200); shadowOf(Looper.getMainLooper()).idle() }
    }

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * JUnit creates a new instance for each test, so every test gets a fresh empty folder and its
     * own server on a free port, which stop() closes afterwards.
     */
    private val slozka = Files.createTempDirectory("server").toFile()
    private val server = UpdateServer(slozka)
    /**
     * The app is expected to install this APK as cz.aldador.pluskasa_client with version code 2
     * (asserted in installsFromAnAbsoluteUrlAndStartsTheKasa).
     */
    private val apk = File("target/server/updates/pluskasa_client/pluskasa-client.apk")

    @After
    fun stop() = server.close()

    /**
     * The relative downloadUrl "pluskasa-client.apk" used by most manifests resolves next to this
     * JSON, in the same folder.
     */
    private fun manifest(json: String) = File(slozka, "updates/pluskasa_client").run {
        mkdirs(); apk.copyTo(File(this, "pluskasa-client.apk"), true); File(this, "android_update.json").writeText(json)
    }

    /**
     * Passing null omits SERVER_URL entirely, so the app has to fall back to its saved address.
     */
    private fun spust(url: String? = server.url) = ActivityScenario.launch<MainActivity>(
        Intent(app, MainActivity::class.java).apply { url?.let { putExtra("SERVER_URL", it) } })

    /**
     * Polls for up to 20 s with a substring match; with system set, every poll first finishes the
     * sessions committed so far as successful.
     */
    private fun ceka(text: String, system: Boolean = false) = rule.waitUntil(20_000) {
        if (system) SystemInstaller.dokonci()
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Registers only a package name and version, with versionName "v" plus the code, so the screen
     * can be checked against the installed version.
     */
    private fun nainstalovana(code: Int) = shadowOf(app.packageManager).installPackage(
        PackageInfo().apply { packageName = "cz.aldador.pluskasa_client"; longVersionCode = code.toLong(); versionName = "v$code" })

    private fun dalsiSpustena() = shadowOf(app).nextStartedActivity

    /** The user confirms the uninstall screen that the app opened; the install then goes on. */
    private fun odinstalujAPokracuj() {
        val odinstalace = dalsiSpustena()
        assertEquals(Intent.ACTION_DELETE, odinstalace.action)
        assertEquals("package:cz.aldador.pluskasa_client", odinstalace.dataString)
        // Removing the package plays the user confirming the uninstall; the app is then expected
        // to install the new version by itself.
        shadowOf(app.packageManager).removePackage("cz.aldador.pluskasa_client")
        ceka("Hotovo!", system = true)
    }

    @Test
    fun opensAndChecksTheServerByItself() {
        manifest("""{"versionCode": 2, "versionName": "1.0.1", "downloadUrl": "pluskasa-client.apk"}""")
        spust().use { ceka("Nainstalovat kasu 1.0.1"); ceka("není nainstalovaná") }
    }

    @Test
    fun checkErrorsShowPopisChybyAndOpenTheServerCard() {
        spust("http://127.0.0.1:9").use { ceka("Nepodařilo se zkontrolovat server: server neodpovídá"); ceka("Adresa serveru") }
        // The fresh folder has no manifest yet, so the server answers 404 and the app must report
        // the missing file.
        spust().use { ceka("na serveru chybí soubor android_update.json") }
        manifest("{nonsense")
        spust().use { ceka("server vrátil neplatnou odpověď") }
        manifest("""{"versionCode": 2}""")
        // This manifest lacks versionName and downloadUrl; only the common prefix of the error is
        // checked.
        spust().use { ceka("Nepodařilo se zkontrolovat server: ") }
        spust("kasa").use { ceka("neplatná adresa serveru") }
    }

    @Test
    fun mainButtonFollowsTheInstalledVersion() {
        manifest("""{"versionCode": 2, "versionName": "1.0.1", "downloadUrl": "pluskasa-client.apk"}""")
        nainstalovana(1)
        // Installed 1 is below the server's 2, so the button offers an update and the installed
        // name "v1" is shown.
        spust().use { ceka("Aktualizovat kasu na 1.0.1"); ceka("v1") }
        nainstalovana(2)
        spust().use { ceka("Kasa je aktuální."); ceka("Přeinstalovat verzi 1.0.1") }
        nainstalovana(5)
        // Installed 5 is above 2, so the button offers a downgrade and warns that the client is
        // uninstalled first.
        spust().use { ceka("Přejít na starší verzi 1.0.1"); ceka("kasa se nejdřív odinstaluje") }
    }

    @Test
    fun typedAddressIsSavedAndBlankDisablesTheCheck() {
        spust("http://127.0.0.1:9").use {
            ceka("Adresa serveru")
            rule.onNode(hasSetTextAction()).performTextReplacement(server.url)
            // Typing alone is expected to persist the address under
            // installer_prefs/saved_server_url, with no extra button press.
            assertEquals(server.url, app.getSharedPreferences("installer_prefs", 0).getString("saved_server_url", null))
            rule.onNode(hasSetTextAction()).performTextReplacement("")
            rule.onNodeWithText("Zkontrolovat verzi na serveru").assertIsNotEnabled()
        }
        // commit() writes synchronously, so the saved address is on disk before the next launch
        // without SERVER_URL reads it.
        app.getSharedPreferences("installer_prefs", 0).edit().putString("saved_server_url", server.url).commit()
        manifest("""{"versionCode": 2, "versionName": "1.0.1", "downloadUrl": "pluskasa-client.apk"}""")
        spust(null).use { ceka("Nainstalovat kasu 1.0.1") }
    }

    @Test
    fun installWithoutPermissionOpensTheSettings() {
        // With installs from unknown apps denied, pressing install must open the system settings
        // page for this app instead of committing a session.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        manifest("""{"versionCode": 2, "versionName": "1.0.1", "downloadUrl": "pluskasa-client.apk"}""")
        spust().use {
            ceka("Nainstalovat kasu"); rule.onNodeWithText("Nainstalovat kasu 1.0.1").performClick()
            ceka("Povolte tomuto instalátoru")
            val nastaveni = dalsiSpustena()
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, nastaveni.action)
            assertEquals("package:${app.packageName}", nastaveni.dataString)
        }
    }

    @Test
    fun installsFromAnAbsoluteUrlAndStartsTheKasa() {
        // Uses an absolute download URL, while the other tests use one relative to the manifest.
        manifest("""{"versionCode": 2, "versionName": "1.0.1", "downloadUrl": "${server.url}/updates/pluskasa_client/pluskasa-client.apk"}""")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        spust().use {
            ceka("Nainstalovat kasu"); rule.onNodeWithText("Nainstalovat kasu 1.0.1").performClick()
            ceka("Hotovo! Kasa je nainstalovaná a spouští se.", system = true)
            assertEquals(2L, app.packageManager.getPackageInfo("cz.aldador.pluskasa_client", 0).longVersionCode)
            val kasa = dalsiSpustena()
            assertEquals("cz.aldador.pluskasa_client", kasa.component?.packageName)
            // The client started after install is expected to receive the same server address that
            // the installer was given.
            assertEquals(server.url, kasa.getStringExtra("SERVER_URL"))
        }
    }

    @Test
    fun failedInstallShowsPopisStavu() {
        manifest("""{"versionCode": 2, "versionName": "1.0.1", "downloadUrl": "pluskasa-client.apk"}""")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        spust().use {
            ceka("Nainstalovat kasu"); rule.onNodeWithText("Nainstalovat kasu 1.0.1").performClick()
            // Finishes the committed session with a storage failure; dokonci returns how many
            // sessions it finished, so the wait ends once the commit has happened.
            rule.waitUntil(20_000) { SystemInstaller.dokonci(PackageInstaller.STATUS_FAILURE_STORAGE) > 0 }
            ceka("Instalace selhala: v zařízení není dost místa")
        }
    }

    @Test
    fun downgradeUninstallsTheKasaFirst() {
        manifest("""{"versionCode": 2, "versionName": "1.0.1", "downloadUrl": "pluskasa-client.apk"}""")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Installed code 5 against the server's 2 forces the uninstall-first path before any
        // session is committed.
        nainstalovana(5)
        spust().use {
            ceka("Přejít na starší verzi"); rule.onNodeWithText("Přejít na starší verzi 1.0.1").performClick()
            ceka("Potvrďte odinstalaci kasy")
            odinstalujAPokracuj()
        }
    }

    @Test
    fun signatureConflictUninstallsAndInstallsAgain() {
        manifest("""{"versionCode": 2, "versionName": "1.0.1", "downloadUrl": "pluskasa-client.apk"}""")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        nainstalovana(1)
        spust().use {
            ceka("Aktualizovat kasu"); rule.onNodeWithText("Aktualizovat kasu na 1.0.1").performClick()
            rule.waitUntil(20_000) {
                // A conflict status with this message is expected to be treated as a signing
                // mismatch, leading to the same uninstall-then-install flow as a downgrade.
                SystemInstaller.dokonci(PackageInstaller.STATUS_FAILURE_CONFLICT, "INSTALL_FAILED_UPDATE_INCOMPATIBLE") > 0
            }
            ceka("má jiný podpis")
            odinstalujAPokracuj()
        }
    }

    @Test
    fun launchesTheKasaWithTheServer() {
        manifest("""{"versionCode": 2, "versionName": "1.0.1", "downloadUrl": "pluskasa-client.apk"}""")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        spust().use {
            ceka("Nainstalovat kasu"); rule.onNodeWithText("Nainstalovat kasu 1.0.1").performClick()
            ceka("Hotovo!", system = true)
            // Consumes the automatic launch that follows a successful install, so the next read
            // returns the launch caused by the button.
            dalsiSpustena()
            rule.onNodeWithText("Spustit kasu").performClick()
            val kasa = dalsiSpustena()
            assertEquals("cz.aldador.pluskasa_client", kasa.component?.packageName)
            assertEquals(server.url, kasa.getStringExtra("SERVER_URL"))
        }
    }

    @Test
    fun updatesItselfAfterTheKasa() {
        // The installer update served here is the same client APK, copied to the folder root.
        apk.copyTo(File(slozka, "installer.apk"))
        manifest("""{"versionCode": 2, "versionName": "1.0.1", "downloadUrl": "pluskasa-client.apk",
            "installerVersionCode": 20900, "installerUrl": "${server.url}/installer.apk"}""")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        spust().use {
            ceka("Nainstalovat kasu"); rule.onNodeWithText("Nainstalovat kasu 1.0.1").performClick()
            ceka("Nakonec se aktualizuje instalátor", system = true)
            // Keeps finishing sessions and letting Compose settle until some activity has been
            // started, because the installer update is downloaded and committed after the client
            // install completes.
            rule.waitUntil(20_000) { SystemInstaller.dokonci(); rule.waitForIdle(); shadowOf(app).peekNextStartedActivity() != null }
            // The installer update is expected to be downloaded into the app's external Download
            // folder under this name.
            assertEquals(true, File(app.getExternalFilesDir("Download"), "installer-update.apk").isFile)
            assertEquals("cz.aldador.pluskasa_client", dalsiSpustena().component?.packageName)
        }
    }
}
