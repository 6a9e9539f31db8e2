/*
 * Thin wrapper passing the server address unchanged to spustKasu.
 */
package cz.aldador.genericinstaller

internal fun MainActivity.runKasu(server: String) {
    spustKasu(server)
}
