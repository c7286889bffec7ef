/*
 * Places fuel-station markers on a Google map from a list of place details and then centres the
 * camera. addPlaces keeps only own-vendor places and sorts them into three groups: brand icon,
 * fuel price only, and neither. Each group goes through addMarkers with its own per-place factory,
 * and every Disposable a factory returns is added to the shared CompositeDisposable. Icon and
 * fuel-price pins are drawn by inflating a layout into a mutable bitmap in addPlaceView. All
 * marker creation ends in addPlaceMarker, which falls back to a default pin resource when no
 * bitmap is given.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.location.Location
import android.support.v4.app.ActivityCompat
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.evrovia.allpointsrewards.core.location.LocationAccessRequester
import com.evrovia.allpointsrewards.functional.bindFirstThree
import com.evrovia.allpointsrewards.functional.bindFirstThreeToTwoArgs
import com.evrovia.allpointsrewards.functional.bindFirstTwo
import com.evrovia.allpointsrewards.functional.option.None
import com.evrovia.allpointsrewards.functional.option.Option
import com.evrovia.allpointsrewards.functional.option.Some
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.model.PlaceDetailsResponse
import com.evrovia.allpointsrewards.view.observableUtil.createCombinedErrorHandler
import com.evrovia.allpointsrewards.view.observableUtil.singleCreateSafe
import com.evrovia.allpointsrewards.view.whenHtmlParsed
import com.evrovia.riiser.R
import com.squareup.picasso.Picasso
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

fun addPlaces(compositeDisposable: CompositeDisposable,
              locationMixin: LocationAccessRequester,
              googleMap: GoogleMap,
              placeDetailsList: List<PlaceDetailsResponse>,
              location: Location?) {

    // Own-vendor places with a brand icon; the rest are split by whether a fuel price is known
    val (placesWithIcons, placesWithoutIcons) =
            placeDetailsList.filter { it.isOtherVendor == false }
                    .partition { !it.fuelBrandIcon.isNullOrBlank() }

    // Places without a brand icon are split again: a non-blank fuelPrice gets a drawn price pin,
    // and the rest get a downloaded or default pin.
    val (placesWithFuelPrice, placesWithoutIconsPrice) =
            placesWithoutIcons.partition { !it.fuelPrice.isNullOrBlank() }

    // The bound function needs only a place list and a factory, so the three groups below share
    // the same requester, disposable container and map.
    val addMarkersToMap = bindFirstThreeToTwoArgs(::addMarkers, locationMixin, compositeDisposable, googleMap)
    addMarkersToMap(placesWithIcons, ::addPlaceWithIconDisposable)
    addMarkersToMap(placesWithFuelPrice, ::addPlaceWithFuelPriceDisposable)
    addMarkersToMap(placesWithoutIconsPrice, ::addPlacesWithoutIconAndFuelPriceDisposable)

    // The GPS dot is enabled only when the launching intent carries the "show_gps_location" extra;
    // a missing extra defaults to false.
    if (locationMixin.activity.intent.getBooleanExtra("show_gps_location", false)) {
        compositeDisposable.add(locationMixin.enableMyLocation(googleMap))
    }

    // The camera target prefers the last place in the unfiltered list over the device location. A
    // place with latitude "52.1" and longitude null centres on (52.1, 0.0), because unparsable or
    // missing coordinates become 0.0.
    val lastPlace = placeDetailsList.lastOrNull()
    val nextLocation = when {
        lastPlace != null -> LatLng(lastPlace.latitude?.toDoubleOrNull() ?: 0.0, lastPlace.longitude?.toDoubleOrNull() ?: 0.0)
        location != null -> LatLng(location.latitude, location.longitude)
        else -> null
    }

    // With no places and a null location, the camera is left where it is; otherwise it moves to
    // zoom level 10.
    nextLocation?.also {
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(it, 10f))
    }
}

fun addMarkers(locationMixin: LocationAccessRequester,
               compositeDisposable: CompositeDisposable,
               googleMap: GoogleMap,
               placesWithIcon: List<PlaceDetailsResponse>,
               addMarkerDisposable: (LocationAccessRequester,
                                     GoogleMap,
                                     PlaceDetailsResponse) -> List<Disposable>) {
    // Each place maps to a list of disposables and flatMap joins them. Factories that return an
    // empty list add nothing to the container.
    placesWithIcon.flatMap(bindFirstTwo(addMarkerDisposable, locationMixin, googleMap))
            .forEach { compositeDisposable.add(it) }
}

fun addPlaceWithIconDisposable(locationMixin: LocationAccessRequester,
                               googleMap: GoogleMap,
                               placeWithIcon: PlaceDetailsResponse): List<Disposable> {

    // Picasso's get() downloads synchronously, so the download runs on the io scheduler. The
    // marker is then added back on the main thread, where the map must be touched.
    return listOf(
            singleCreateSafe<Bitmap> {
                    onSuccess(
                            Picasso.get().load(placeWithIcon.fuelBrandIcon).get()
                    )
            }.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(bindFirstThree(::addPlaceWithIcon, locationMixin, googleMap, placeWithIcon), { error ->
                        val errorOption: Option<Throwable> = Some(error)
                        // A failed icon download adds no marker for this place; the error goes to
                        // the activity's combined error handler with an empty finish block.
                        val showError = locationMixin.activity.createCombinedErrorHandler(finishBlock = {})
                        errorOption.getOrNull()?.let(showError) ?: None
                    })
    )
}

fun addPlaceWithFuelPriceDisposable(locationMixin: LocationAccessRequester,
                                    googleMap: GoogleMap,
                                    placeDetails: PlaceDetailsResponse): List<Disposable> {
    // Canvas can only draw into a mutable bitmap, so the decoded resource is rescaled at its own
    // size and copied as mutable ARGB_8888 before the layout is drawn onto it.
    val backgroundImage = BitmapFactory.decodeResource(locationMixin.activity.resources, R.drawable.bg_fuel_overlay_text)
    val pinImage = Bitmap.createScaledBitmap(backgroundImage, backgroundImage.width, backgroundImage.height, false)
            .copy(Bitmap.Config.ARGB_8888, true)
    addPlaceView(locationMixin, googleMap, placeDetails,
            R.layout.map_item_fuel_price, null, pinImage)

    // The marker was added synchronously above, so there is nothing to dispose.
    return listOf()
}

fun addPlacesWithoutIconAndFuelPriceDisposable(locationMixin: LocationAccessRequester,
                                               googleMap: GoogleMap,
                                               placeDetails: PlaceDetailsResponse): List<Disposable> {

    // Own-vendor places load their map image on the io scheduler. Other vendors get the default
    // pin at once and return no disposable.
    return if (placeDetails.isOtherVendor == false) {
        listOf(singleCreateSafe<Bitmap> {
            onSuccess(
                    Picasso.get().load(placeDetails.mapImageUrl).get()
            )
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ bitmap ->
                    addPlaceMarker(googleMap, placeDetails, bitmap)
                }, {
                    // No image URL or a failed download falls back to the default pin.
                    addPlaceMarker(googleMap, placeDetails, null)
                })
        )
    } else {
        addPlaceMarker(googleMap, placeDetails, null)
        listOf()
    }
}

/**
 * Runs on the main thread with the brand icon bitmap downloaded by addPlaceWithIconDisposable.
 */
fun addPlaceWithIcon(locationMixin: LocationAccessRequester,
                     googleMap: GoogleMap,
                     placeWithIcon: PlaceDetailsResponse,
                     iconBitmap: Bitmap) {

    val resources = locationMixin.activity.resources
    // With a non-blank fuel price and a non-blank brand icon the icon-sized overlay is used. Every
    // other combination uses the text overlay.
    val backGroundDrawable =
            if (!placeWithIcon.fuelPrice.isNullOrBlank()) {
                if (!placeWithIcon.fuelBrandIcon.isNullOrBlank()) {
                    R.drawable.bg_fuel_overlay
                } else {
                    R.drawable.bg_fuel_overlay_text
                }
            } else {
                R.drawable.bg_fuel_overlay_text
            }
    val backgroundImage = BitmapFactory.decodeResource(resources, backGroundDrawable)

    val pinImage = Bitmap.createScaledBitmap(backgroundImage, backgroundImage.width, backgroundImage.height, false)
            .copy(Bitmap.Config.ARGB_8888, true)

    addPlaceView(locationMixin, googleMap, placeWithIcon,
            R.layout.map_icon_with_fuel_price, iconBitmap, pinImage)
}

/**
 * The layout must contain the views layout, text_view and, when fuelBitmap is not null,
 * fuel_brand_image_view. The bitmap passed in becomes the drawing surface and then the marker
 * icon.
 */
fun addPlaceView(locationMixin: LocationAccessRequester,
                 googleMap: GoogleMap,
                 placeDetails: PlaceDetailsResponse,
                 layoutId: Int,
                 fuelBitmap: Bitmap?,
                 bitmap: Bitmap?) {
    // Inflated with no parent, so the view is never attached to the screen and exists only to be
    // drawn into the bitmap.
    val view = locationMixin.activity.layoutInflater.inflate(layoutId, null)
    val fuelPriceLayout = view.findViewById<View>(R.id.layout)
    val fuelBrandImageView = view.findViewById<TextView>(R.id.text_view)
    fuelBitmap?.also {
        view.findViewById<ImageView>(R.id.fuel_brand_image_view).setImageBitmap(fuelBitmap)
    }
    // The text view shows the parsed fuel price from the first callback; otherwise the second
    // callback hides it.
    placeDetails.fuelPrice.whenHtmlParsed({
        fuelBrandImageView.text = it
    }) {
        fuelBrandImageView.visibility = View.GONE
    }

    // Render the inflated layout into the pin bitmap
    val canvas = Canvas(bitmap)
    // The content view is measured and laid out at the bitmap's full size, and then the whole
    // inflated view is drawn into the bitmap.
    fuelPriceLayout.measure(canvas.width, canvas.height)
    fuelPriceLayout.layout(0, 0, canvas.width, canvas.height)
    view.draw(canvas)

    addPlaceMarker(googleMap, placeDetails, bitmap)
}

/**
 * Unparsable or missing coordinates put the marker at 0.0. The title and snippet come from the
 * place name and first address line.
 */
fun addPlaceMarker(googleMap: GoogleMap, placeDetails: PlaceDetailsResponse, bitmap: Bitmap?) {

    val markerOptions = MarkerOptions()
            .position(LatLng(placeDetails.latitude?.toDoubleOrNull() ?: 0.0, placeDetails.longitude?.toDoubleOrNull() ?: 0.0))
            .title(placeDetails.placeName)
            .snippet(placeDetails.address1)
    // A null bitmap falls back to the map_pin drawable.
    val marker = markerOptions.icon(bitmap?.let { BitmapDescriptorFactory.fromBitmap(it) }
            ?: BitmapDescriptorFactory.fromResource(R.drawable.map_pin))
    // The place details are stored as the marker's tag, so code holding the marker can read the
    // place back.
    googleMap.addMarker(marker).apply { tag = placeDetails }
}

/**
 * The map's location layer is switched on only after enableLocation emits. Fine-location
 * permission is checked first because the map refuses isMyLocationEnabled without it.
 */
fun LocationAccessRequester.enableMyLocation(googleMap: GoogleMap): Disposable {
    return enableLocation()
            .subscribe({
                if (ActivityCompat.checkSelfPermission(activity,
                                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    googleMap.isMyLocationEnabled = true
                }
            }, {})
}
