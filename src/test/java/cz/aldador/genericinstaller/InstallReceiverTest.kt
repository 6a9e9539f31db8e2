/*
 * Drives InstallReceiver.onReceive directly with hand-built status broadcasts and checks two
 * effects. A pending-user-action status starts the activity carried in EXTRA_INTENT. Final
 * statuses are written into MainActivity.installResult, but only for the session id held in
 * MainActivity.currentSession. That state is static and shared between tests, so the second test
 * sets it up first and resets instalatorCeka at the end.
 */
package cz.aldador.genericinstaller

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InstallReceiverTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Calls onReceive synchronously, so an assertion on the next line already sees the effect; the
     * extra lambda adds extras after the session id and status.
     */
    private fun prijmi(session: Int, status: Int, extra: Intent.() -> Unit = {}) = InstallReceiver().onReceive(app,
        Intent(InstallReceiver.ACTION_INSTALL_STATUS).putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
            .putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extra))

    @Test
    fun pendingUserActionStartsTheConfirmation() {
        prijmi(5, PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, Intent("potvrdit")) }
        assertEquals("potvrdit", shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun recordsTheResultOfTheTrackedSessionOnly() {
        MainActivity.currentSession = 5
        MainActivity.installResult = null
        // Session 3 differs from the tracked 5, so neither this success nor the failure below may
        // touch installResult.
        prijmi(3, PackageInstaller.STATUS_SUCCESS)
        prijmi(3, PackageInstaller.STATUS_FAILURE)
        assertEquals(null, MainActivity.installResult)
        prijmi(5, PackageInstaller.STATUS_FAILURE_ABORTED) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "zrušeno") }
        assertEquals("instalace byla zrušena (zrušeno)", MainActivity.installResult)
        prijmi(5, PackageInstaller.STATUS_FAILURE)
        // STATUS_FAILURE (value 1) without a message is expected to give the fallback text that
        // quotes the raw status number.
        assertEquals("neznámá chyba (stav 1)", MainActivity.installResult)
        MainActivity.instalatorCeka = true
        prijmi(5, PackageInstaller.STATUS_SUCCESS)
        assertEquals(MainActivity.INSTALL_OK, MainActivity.installResult)
        // Resets the static flag so it cannot leak into other tests run in the same JVM.
        MainActivity.instalatorCeka = false
    }
}
