package cz.aldador.genericinstaller

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.UpdateServer
import java.io.File

/**
 * Starts the app as Android would: the stub update server on the folder `-Dslozka` (default target/server;
 * empty: no server), MainActivity with SERVER_URL pointing at it; prints the screen once the app has checked
 * the server. With `-Dklik=TEXT` it then taps that text, with installs from unknown apps allowed, and prints
 * the screen and the activities started when the app is done, while SystemInstaller finishes the sessions
 * that the app commits.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SystemInstaller::class])
class Start {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val slozka = System.getProperty("slozka", "target/server")
        val server = if (slozka.isEmpty()) null else UpdateServer(File(slozka))
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val intent = Intent(app, MainActivity::class.java).putExtra("SERVER_URL", server?.url ?: "http://127.0.0.1:9")
        ActivityScenario.launch<MainActivity>(intent).use {
            fun hotovo() = rule.onAllNodesWithText("Zkontrolovat verzi na serveru").fetchSemanticsNodes().isNotEmpty() ||
                rule.onAllNodesWithText("Na serveru").fetchSemanticsNodes().isNotEmpty() &&
                rule.onAllNodesWithText("…", substring = true).fetchSemanticsNodes().isEmpty()
            rule.waitUntil(15_000) { hotovo() }
            vypis()
            val klik = System.getProperty("klik") ?: return@use
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            rule.onAllNodesWithText(klik, substring = true)[0].performClick()
            rule.waitUntil(60_000) { SystemInstaller.dokonci(); hotovo() }
            vypis()
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("started: $it ${it.extras}") }
        }
        server?.close()
    }

    private fun vypis() {
        println("--- screen ---")
        rule.onRoot().fetchSemanticsNode().let { koren ->
            generateSequence(listOf(koren)) { it.flatMap { n -> n.children }.ifEmpty { null } }.flatten()
                .forEach { n ->
                    n.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
                    n.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[$it]") }
                }
        }
    }
}
