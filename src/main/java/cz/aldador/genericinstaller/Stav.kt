/*
 * Carries a text, a Druh that defaults to INFO, and a Float prubeh that stays null unless given.
 */
package cz.aldador.genericinstaller

internal data class Stav(
    val text: String,
    val druh: Druh = Druh.INFO,
    val prubeh: Float? = null,
)
