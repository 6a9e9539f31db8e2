/*
 * Bundles a numeric version code, a version name and a download URL into one immutable value.
 */
package cz.aldador.genericinstaller

internal data class Manifest(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String,
)
