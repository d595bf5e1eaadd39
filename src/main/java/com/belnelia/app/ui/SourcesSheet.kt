/*
 * The stream screen's sources sheet: OBS camera sources from the panel (the current one marked, a
 * pick switches it), the phone's own cameras, and the USB camera with its state and sizes, with a
 * way back to the phone camera.
 */
package com.belnelia.app.ui

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.belnelia.app.model.AppModel
import com.belnelia.app.model.UsbCameraSource

/** Görüntü kaynakları: OBS kameraları, telefon kameraları, USB kamera. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SourcesSheet(model: AppModel, onDismiss: () -> Unit) {
    // The OBS lists start empty and null and are filled by sourcesSheetLoadObs once per opening.
    // Until then, the OBS part shows the "not connected" text.
    val engine = model.engine
    val launch = rememberLaunch()
    // The camera service is used only to read each camera's lens facing for the phone camera
    // labels.
    val cm = LocalContext.current.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    val obsCams = remember { mutableStateOf(emptyList<String>()) }
    val obsCurrent = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { sourcesSheetLoadObs(model, obsCams, obsCurrent) }
    // Harici kameralar USB bölümünde; burada yalnız telefonun kendi kameraları.
    val facing = remember { engine.cameraIds().associateWith { runCatching { cm.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) }.getOrNull() } }
    // A local copy of the engine's current camera id that marks the selected phone row. It is
    // re-read after each call here that changes the camera, so the mark follows the camera the
    // engine actually opened.
    var phoneCam by remember { mutableStateOf(engine.currentCameraId()) }
    // Capped at 520 dp high and scrolls beyond that.
    Column(Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Kaynaklar", style = Type.title3)
        Text("OBS kamerası", color = Theme.ink2, style = Type.caption)
        if (obsCams.value.isEmpty()) Text("OBS bağlı değil ya da kamera yok", color = Theme.ink2, style = Type.subhead)
        // A pick runs sourcesSheetPostCam in a coroutine and passes obsCurrent along, so that call
        // can move the mark. The sheet stays open.
        obsCams.value.forEach { name ->
            SourceRow(name, name == obsCurrent.value) { launch { sourcesSheetPostCam(model, name, obsCurrent) } }
        }
        Text("Telefon kamerası", color = Theme.ink2, style = Type.caption)
        // Only external lenses are dropped. A camera whose characteristics could not be read has a
        // null facing, so it stays in the list and is labelled as a rear camera. For example, id
        // "1" with LENS_FACING_FRONT becomes "Ön kamera · 1".
        facing.filterValues { it != CameraCharacteristics.LENS_FACING_EXTERNAL }.forEach { (id, f) ->
            val label = (if (f == CameraCharacteristics.LENS_FACING_FRONT) "Ön kamera" else "Arka kamera") + " · $id"
            // No phone row is marked while the USB camera is in use, even when the ids match. A
            // pick opens the camera, refreshes the mark and closes the sheet.
            SourceRow(label, !engine.usingUsb && id == phoneCam) { engine.openCamera(id); phoneCam = engine.currentCameraId(); onDismiss() }
        }
        // The check is on the full facing map, including external cameras. If every camera is
        // external, the phone section stays empty and this text does not show.
        if (facing.isEmpty()) Text("Kamera bulunamadı", color = Theme.ink2, style = Type.subhead)
        Text("USB kamera", color = Theme.ink2, style = Type.caption)
        // A null usb value means no USB source has been chosen, so only the switch row is offered.
        // Waiting, Failed and Running each get their own line.
        when (val s = engine.usb) {
            null -> SourceRow("USB kameraya geç", false) { engine.useUsbCamera() }
            UsbCameraSource.State.Waiting -> Text("USB kamera bekleniyor · kamerayı tak", color = Theme.ink2, style = Type.subhead)
            is UsbCameraSource.State.Failed -> Text(s.message, color = Theme.live, style = Type.subhead)
            is UsbCameraSource.State.Running -> {
                Text("USB kamera açık · ${s.size}", style = Type.subhead)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each reported size becomes a button, and the one equal to the running size
                    // gets the ink fill. A tap asks the engine for that resolution.
                    s.sizes.forEach { r -> SmallButton(r, if (r == s.size) Theme.ink else null) { engine.setUsbResolution(r) } }
                }
            }
        }
        // Shown whenever the engine is on USB, whatever the USB state. The local mark is refreshed
        // so the phone row shows as selected again.
        if (engine.usingUsb) SmallButton("Telefon kamerasına dön") { engine.usePhoneCamera(); phoneCam = engine.currentCameraId() }
    }
}

@Composable
private fun SourceRow(text: String, on: Boolean, onClick: () -> Unit) {
    // Exposes the selection to accessibility services through the selected semantics, besides the
    // lime fill and check icon.
    Row(
        Modifier.fillMaxWidth().semantics { selected = on }.pressable(scale = 0.97f, onClick = onClick)
            .background(if (on) Theme.lime else Theme.bg, RoundedCornerShape(16.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text, Modifier.weight(1f), color = Theme.ink, style = Type.headline)
        if (on) Icon(Icons.Filled.Check, null, tint = Theme.ink)
    }
}
