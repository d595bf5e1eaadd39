package com.belnelia.app.ui

import androidx.compose.runtime.Composable
import com.belnelia.app.model.AppModel

@Composable
fun HealthPage(model: AppModel) {
}
