package com.belnelia.app

import android.app.Application
import com.belnelia.app.model.AppModel

/** Süreç boyunca tek [AppModel]'i tutar. */
class BelneliaApp : Application() {
    val model: AppModel by lazy { AppModel(this) }
}
