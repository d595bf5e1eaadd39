package com.belnelia.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.belnelia.app.ui.BelneliaTheme
import com.belnelia.app.ui.Root

/** Uygulamanın girişi: kök ekranı gösterir, belnelia:// bağlantılarını modele verir. */
class MainActivity : ComponentActivity() {
    private val model get() = (application as BelneliaApp).model

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { BelneliaTheme { Root(model) } }
        if (savedInstanceState == null) open(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        open(intent)
    }

    private fun open(intent: Intent?) {
        val link = intent?.data?.takeIf { it.scheme == "belnelia" } ?: return
        model.handle(link.toString())
    }
}
