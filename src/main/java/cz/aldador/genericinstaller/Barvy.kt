package cz.aldador.genericinstaller

import androidx.compose.material3.lightColorScheme

/** Barvy obrazovky instalátoru. */
internal val Barvy = lightColorScheme()
