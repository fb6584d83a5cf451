/*
 * Shows the employee's punch location on a Google map with an optional address line, and hides the
 * whole view when location capture is off or coordinates are missing. The layout is inflated and
 * mapView looked up in init. initMap refreshes the address and, with location permissions granted,
 * enables the my-location layer and centers on the last known location. setMapLatitude and
 * setMapLongitude redraw a single marker once both coordinates are set. The address line is hidden
 * for a missing address or a last status of clock_out or break, and tapping the map toggles its
 * height between 160dp and 320dp.
 */
package com.norvinia.time_and_attendance.views

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.RemoteException
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat

import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_and_attendance.events.EventBus
import com.norvinia.time_and_attendance.events.errors.LocationDisabledEvent
import com.norvinia.time_and_attendance.punchlocation.PunchLocationManager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.RuntimeRemoteException

class PunchMapView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle) {

    /**
     * Assigned in init, so it is set before any other member uses it.
     */
    lateinit var mapView: MapView
    /**
     * Null until known; a marker is drawn only when both latitude and longitude are non-null.
     */
    var latitude: Double? = null
    var longitude: Double? = null
    /**
     * When false, setMapAddress returns at once; updateAddress ignores this flag.
     */
    var showAddress = true

    /**
     * Reads shared state from GhModelEmployee and PunchLocationManager, not this view's fields.
     * With capture off or no known location, it hides the whole view and map, not just the
     * address.
     */
    private fun updateAddress() {
        val location = PunchLocationManager.getLastKnownLocation()
        if (GhModelEmployee.doCaptureLocation() && location != null) {
            val address = GhModelEmployee.last_punch_address
            // Example: a last status of break hides the label and icon even when an address is
            // stored.
            if (address == null || address == "" || GhModelEmployee.last_punch_status == "clock_out" || GhModelEmployee.last_punch_status == "break") {
                findViewById<TextView>(R.id.address_label).apply {
                    visibility = View.GONE
                }
                findViewById<ImageView>(R.id.address_icon).apply {
                    visibility = View.GONE
                }
            } else {
                findViewById<TextView>(R.id.address_label).apply {
                    text = address
                    visibility = View.VISIBLE
                }
                findViewById<ImageView>(R.id.address_icon).apply {
                    visibility = View.VISIBLE
                }
            }
        } else {
            visibility = View.GONE
            mapView.visibility = View.GONE
        }
    }

    class MapCenterCallback(private val position: LatLng) : OnMapReadyCallback {
        override fun onMapReady(map: GoogleMap) {
            // The map is moved to the position given at construction once it is ready.
            val latLng = position
            map.moveCamera(CameraUpdateFactory.newLatLng(latLng))
        }
    }

    init {
        LayoutInflater
            .from(context)
            .inflate(R.layout.punch_map_view, this, true)
        mapView = findViewById(R.id.mapView)
    }

    /**
     * The address is refreshed regardless of permissions, but the map is configured only if both
     * fine and coarse location are granted. A null googleMap skips the settings, yet the async
     * centering on mapView still runs.
     */
    fun initMap(googleMap: GoogleMap?) {
        updateAddress()
        if (
            ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            googleMap?.isMyLocationEnabled = true
            googleMap?.animateCamera(CameraUpdateFactory.zoomTo(15f))
            googleMap?.uiSettings?.isZoomControlsEnabled = false
            googleMap?.uiSettings?.isMyLocationButtonEnabled = true
            googleMap?.myLocation

            // Copies the last known location into the fields shared with addMarker and the
            // setters; a null location leaves both null and the camera unmoved.
            val location = PunchLocationManager.getLastKnownLocation()
            latitude = location?.latitude
            longitude = location?.longitude

            // Center the map on the last known location
            mapView.getMapAsync(object : OnMapReadyCallback {
                override fun onMapReady(map: GoogleMap) {
                    map.clear()

                    if (latitude != null && longitude != null) {
                        val latLng = LatLng(latitude!!, longitude!!)
                        map.moveCamera(CameraUpdateFactory.newLatLng(latLng))
                    }

                    // This replaces any earlier click listener, and a later addMarker call
                    // replaces it with one that does not post LocationDisabledEvent.
                    map.setOnMapClickListener(object : GoogleMap.OnMapClickListener {
                        override fun onMapClick(point: LatLng) {
                            toggleMapHeight(this@PunchMapView)
                            if(!PunchLocationManager.isLocationEnabled()) {
                                EventBus.post(LocationDisabledEvent())
                            }
                        }
                    })

                    val listener = object : GoogleMap.OnMyLocationButtonClickListener {
                        override fun onMyLocationButtonClick(): Boolean {
                            val latLngLiveData = PunchLocationManager.getLocationLiveData()
                            // Publishes the passed map's current fix, possibly null, to the shared
                            // live data.
                            latLngLiveData.value = googleMap?.myLocation
                            if(!PunchLocationManager.isLocationEnabled()) {
                                EventBus.post(LocationDisabledEvent())
                            }
                            // Returning false keeps the default behaviour of centering the camera
                            // on the user.
                            return false
                        }
                    }

                    try {
                        map.setOnMyLocationButtonClickListener(listener)
                    } catch (e: RemoteException) {
                        throw RuntimeRemoteException(e)
                    }

                }
            })
        }
    }

    private fun addMarker() {
        if (latitude != null && longitude != null) {
            // The coordinates are captured now, so the async callback uses this call's values even
            // if the fields change before it runs.
            val latLng = LatLng(latitude!!, longitude!!)

            // Create a marker options object
            val markerOptions = MarkerOptions().apply {
                position(latLng)
            }

            mapView.getMapAsync(object : OnMapReadyCallback {
                override fun onMapReady(map: GoogleMap) {
                    // Clearing first keeps exactly one marker on the map across repeated calls.
                    map.clear()
                    // Add the marker to the map
                    map.addMarker(markerOptions)
                    map.moveCamera(CameraUpdateFactory.newLatLng(latLng))
                    map.setOnMapClickListener(object : GoogleMap.OnMapClickListener {
                        override fun onMapClick(point: LatLng) {
                            toggleMapHeight(this@PunchMapView)
                        }
                    })
                }
            })
        }
    }

    /**
     * Each setter rechecks visibility against the other coordinate's current value. For example,
     * setMapLatitude(52.1) while longitude is null hides the view, and a following
     * setMapLongitude(4.3) shows it and adds the marker.
     */
    fun setMapLatitude(newLatitude: Double?) {
        latitude = newLatitude
        if (latitude != null && longitude != null && GhModelEmployee.doCaptureLocation()) {
            visibility = View.VISIBLE
            mapView.visibility = View.VISIBLE
            addMarker()
        } else {
            visibility = View.GONE
            mapView.visibility = View.GONE
        }
    }

    /**
     * Mirrors setMapLatitude, so either call order ends with the marker drawn once both are
     * non-null.
     */
    fun setMapLongitude(newLongitude: Double?) {
        longitude = newLongitude
        if (latitude != null && longitude != null && GhModelEmployee.doCaptureLocation()) {
            visibility = View.VISIBLE
            mapView.visibility = View.VISIBLE
            addMarker()
        } else {
            visibility = View.GONE
            mapView.visibility = View.GONE
        }
    }

    /**
     * Takes the address from the caller and changes only the label and icon, never the view's or
     * map's visibility.
     */
    fun setMapAddress(address: String?) {
        if (!showAddress){
            return
        }
        // Whitespace-only addresses are treated as missing here, unlike updateAddress, which only
        // checks for an empty string. As there, a clock-out or break hides the address.
        if (address == null || address.isBlank() || GhModelEmployee.last_punch_status == "clock_out" || GhModelEmployee.last_punch_status == "break") {
            findViewById<TextView>(R.id.address_label).apply {
                visibility = View.GONE
            }
            findViewById<ImageView>(R.id.address_icon).apply {
                visibility = View.GONE
            }
        } else {
            findViewById<TextView>(R.id.address_label).apply {
                text = address
                visibility = View.VISIBLE
            }
            findViewById<ImageView>(R.id.address_icon).apply {
                visibility = View.VISIBLE
            }
        }
        // forceLayout only marks this view for remeasure on the next layout pass; it does not
        // request one itself.
        forceLayout()
    }

    // Switches the map between its default (160dp) and expanded (320dp) height
    private fun toggleMapHeight(view: PunchMapView) {
        val layoutParams = view.mapView.layoutParams
        val currentHeight = layoutParams.height
        val expandedHeight = ((view.resources.displayMetrics.density * 320).toInt())
        val defaultHeight = ((view.resources.displayMetrics.density * 160).toInt())

        // Heights are compared in exact pixels. At density 2.0, 320 px becomes 640 and 640 becomes
        // 320, while any other value, including wrap_content or match_parent, first becomes the
        // default.
        if (currentHeight == defaultHeight) {
            layoutParams.height = expandedHeight
        } else {
            layoutParams.height = defaultHeight
        }

        // Reassigning the params makes the map view request a layout with the new height.
        view.mapView.layoutParams = layoutParams
        view.forceLayout()
    }
}
