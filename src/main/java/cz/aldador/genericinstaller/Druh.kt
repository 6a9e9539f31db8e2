/*
 * Three status kinds; the check passes CHYBA to Stav when fetching the version fails.
 */
package cz.aldador.genericinstaller

internal enum class Druh { INFO, CHYBA, OK }
