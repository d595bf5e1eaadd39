/*
 * Mutable holder for an osmdroid map view with a marker, a polyline, stop markers, the last path
 * and lastFit.
 */
package com.belnelia.app.ui

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

internal class NavMapHolder {
    var map: MapView? = null
    var meMarker: Marker? = null
    var line: Polyline? = null
    var stopMarkers: List<Marker> = emptyList()
    var lastPath: List<GeoPoint>? = null
    var lastFit = -1
}
