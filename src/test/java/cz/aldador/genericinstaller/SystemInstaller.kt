/*
 * Replaces PackageInstaller.Session for tests that list it in @Config(shadows). openWrite copies
 * every byte written into the session into a per-session buffer while still feeding Robolectric's
 * own stream. commit stores the status receiver and queues the session in a shared companion list.
 * A test then calls dokonci, which drains the queue, installs the buffered APKs on success and
 * sends each status intent. The queue is locked because the app commits on its own threads while
 * the test thread finishes sessions.
 */
package cz.aldador.genericinstaller

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FilterOutputStream
import java.io.OutputStream

/**
 * Plays Android's package installer where Robolectric's shadows stop: keeps the APK that the app writes
 * into a session and the status receiver that it commits, and [dokonci] finishes each committed session as the
 * system does.
 */
@Implements(PackageInstaller.Session::class)
class SystemInstaller : ShadowPackageInstaller.ShadowSession() {
    private val apk = ByteArrayOutputStream()
    /**
     * Set only in commit, before the session enters odeslane, so every session that dokonci
     * reaches has it.
     */
    private lateinit var prijemce: IntentSender

    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream =
        object : FilterOutputStream(super.openWrite(name, offsetBytes, lengthBytes)) {
            // Only the single-byte write needs overriding: FilterOutputStream sends array writes
            // through write(Int), so every byte lands in both streams.
            override fun write(b: Int) { apk.write(b); out.write(b) }
        }

    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        // Reads the parent shadow's private flag; committing while a write stream is still open
        // throws, so the app must close its streams first.
        if (ReflectionHelpers.getField<Boolean>(this, "outputStreamOpen")) throw SecurityException("OutputStream still open")
        prijemce = statusReceiver
        synchronized(odeslane) { odeslane += this }
    }

    companion object {
        private val odeslane = mutableListOf<SystemInstaller>()

        /**
         * On [PackageInstaller.STATUS_SUCCESS] installs each committed APK at the version that it carries, with its
         * launcher activity; then sends the session's status broadcast. Returns how many sessions it finished.
         */
        fun dokonci(status: Int = PackageInstaller.STATUS_SUCCESS, zprava: String? = null): Int {
            val app = RuntimeEnvironment.getApplication()
            // Takes a snapshot and clears it under the lock, so sessions committed during this
            // loop wait for the next call.
            val hotove = synchronized(odeslane) { odeslane.toList().also { odeslane.clear() } }
            hotove.forEach { session ->
                if (status == PackageInstaller.STATUS_SUCCESS) {
                    val soubor = File.createTempFile("session", ".apk").apply { writeBytes(session.apk.toByteArray()) }
                    // Parses the buffered bytes as an APK; the !! throws if they are not a
                    // readable archive.
                    val balik = app.packageManager.getPackageArchiveInfo(soubor.path, PackageManager.GET_ACTIVITIES)!!
                    // The package's first activity is registered as its launcher, with a
                    // MAIN/LAUNCHER filter, after installPackage, so a launch intent for the
                    // package can resolve.
                    val spousteci = ComponentName(balik.packageName, balik.activities!![0].name)
                    balik.activities = null
                    shadowOf(app.packageManager).apply {
                        installPackage(balik)
                        addActivityIfNotPresent(spousteci)
                        addIntentFilterForActivity(spousteci, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
                    }
                }
                // The session id sits in a private field of the shadow, and the app matches the
                // status broadcast by this id.
                val sessionId = ReflectionHelpers.getField<Int>(session, "sessionId")
                // Every finished session gets the status broadcast, including failed ones, which
                // install nothing; a null zprava is still sent as a null message extra.
                session.prijemce.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
                    .putExtra(PackageInstaller.EXTRA_STATUS, status)
                    .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, zprava), null, null)
            }
            // The count lets callers poll until the app has actually committed something.
            return hotove.size
        }
    }
}
