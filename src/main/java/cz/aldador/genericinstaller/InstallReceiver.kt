/*
 * Handles PackageInstaller status broadcasts in three ways: a pending user action starts the
 * system confirmation screen, success may launch the client app, and any other status is recorded
 * as a readable failure and shown in a toast. It shares state with MainActivity through the static
 * fields currentSession, installResult and instalatorCeka. awaitInstallResult and updateSelfResult
 * poll installResult. isStale drops broadcasts from a session other than the tracked one, except
 * for confirmation requests and self-update successes.
 */
package cz.aldador.genericinstaller

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import android.widget.Toast

class InstallReceiver : BroadcastReceiver() {

    companion object {
        /** Akce, pod kterou jsou stavové broadcasty posílané aplikací. */
        const val ACTION_INSTALL_STATUS = "cz.aldador.genericinstaller.INSTALL_STATUS"

        /** Extra: true pokud instalaci provádí samotný instalátor (self-update). */
        const val EXTRA_SELF = "SELF_UPDATE"
    }

    /**
     * Vrátí true, pokud je sledována nějaká instalace a broadcast
     * patří k jiné session než k ní.
     */
    private fun isStale(intent: Intent): Boolean {
        // A missing session id reads as -1, so it counts as stale whenever a session is tracked.
        // For example, with currentSession 5, a broadcast for session 3 is stale, and with
        // currentSession -1 nothing is stale.
        val sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
        return MainActivity.currentSession != -1 && sessionId != MainActivity.currentSession
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Systém čeká na potvrzení uživatelem – jeho potvrzovací dialog
        // se spustí na popředí.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)
        // The status default of -1 equals STATUS_PENDING_USER_ACTION, so a broadcast without a
        // status also comes here and is dropped because it has no EXTRA_INTENT.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            val confirmIntent = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            if (confirmIntent != null) {
                // NEW_TASK is needed because a receiver's context is not an activity.
                confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(confirmIntent)
            }
            // Without this return, the pending status, which is not STATUS_SUCCESS, would fall
            // into the failure branch and be recorded as an error.
            return
        }

        if (status == PackageInstaller.STATUS_SUCCESS) {
            val selfUpdate = intent.getBooleanExtra(EXTRA_SELF, false)
            if (!selfUpdate) {
                // Pozdní úspěch zastaralé instalace nemá co nastavovat
                // ani otevírat aplikaci.
                if (isStale(intent)) return
                // Setting the result ends the polling loops in awaitInstallResult and
                // updateSelfResult.
                MainActivity.installResult = MainActivity.INSTALL_OK
                // When instalatorCeka is set, only the result is recorded and the client app is
                // not launched from here.
                if (MainActivity.instalatorCeka) return
            }
            // Spustit klientskou aplikaci; adresa serveru se jí předá,
            // pokud ji broadcast nese.
            val launch = context.packageManager
                .getLaunchIntentForPackage(BuildConfig.TARGET_APP_ID)
            // getLaunchIntentForPackage returns null when the client package is not installed or
            // has no launcher activity, and then nothing is started.
            if (launch != null) {
                intent.getStringExtra("SERVER_URL")?.let { launch.putExtra("SERVER_URL", it) }
                // CLEAR_TASK with NEW_TASK makes the client start in a fresh task rather than on
                // top of an existing one.
                launch.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                )
                context.startActivity(launch)
            }
        } else {
            // Pozdní výsledek zastaralé instalace nemá co měnit zobrazený
            // stav – viz isStale().
            if (!isStale(intent)) {
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                Log.e("GenericInstaller", "Install failed (status $status): $msg")
                // The message is appended in parentheses only when present. With a null message,
                // only the popisStavu text is stored.
                MainActivity.installResult = popisStavu(status) + (msg?.let { " ($it)" } ?: "")
                Toast.makeText(
                    context, "Instalace selhala: ${popisStavu(status)}", Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /** Lidsky čitelný popis chybového stavu (PackageInstaller.STATUS_*). */
    private fun popisStavu(status: Int): String = when (status) {
        // STATUS_FAILURE and every other unlisted code fall to the else branch, which includes the
        // raw number.
        PackageInstaller.STATUS_FAILURE_BLOCKED -> "instalaci zablokoval systém (např. Play Protect)"
        PackageInstaller.STATUS_FAILURE_ABORTED -> "instalace byla zrušena"
        PackageInstaller.STATUS_FAILURE_INVALID -> "instalační soubor je poškozený"
        PackageInstaller.STATUS_FAILURE_CONFLICT -> "kolize s nainstalovanou verzí"
        PackageInstaller.STATUS_FAILURE_STORAGE -> "v zařízení není dost místa"
        PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> "aplikace není s tímto zařízením kompatibilní"
        else -> "neznámá chyba (stav $status)"
    }
}
