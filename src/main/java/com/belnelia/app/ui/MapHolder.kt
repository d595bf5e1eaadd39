/*
 * Mutable holder for an osmdroid map view, its marker and a userMoved flag.
 */
package com.belnelia.app.ui

import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

internal class MapHolder { var map: MapView? = null; var marker: Marker? = null; var userMoved = false }
