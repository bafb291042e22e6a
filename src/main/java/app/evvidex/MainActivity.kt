/*
 * Hosts the Compose UI: on creation it turns on edge-to-edge drawing and sets EvviDexApp as the
 * window content.
 */
package app.evvidex

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import app.evvidex.ui.EvviDexApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { EvviDexApp() }
    }
}
