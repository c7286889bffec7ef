/*
 * Shows the places passed in the launching intent as markers on a Google map, and opens a detail
 * screen when a marker's info window is tapped. onCreate reads the intent extras, then the
 * map-ready callback centres the camera on the first place, splits places into fuel and non-fuel
 * lists, and adds one marker per place. Some of those markers are added only after an image
 * download returns. Fuel markers are made by inflating a layout, laying it out at the size of an
 * overlay bitmap and drawing it into that bitmap. Each marker title carries the place's index in
 * its own list, and both the info window adapter and openPlaceDetails read that index back.
 */
package com.evrovia.allpointsrewards.core.maps

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.android.volley.VolleyError
import com.android.volley.toolbox.ImageLoader
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.evrovia.allpointsrewards.core.location.ActivityLocationSource
import com.evrovia.allpointsrewards.core.location.LocationAccessRequester
import com.evrovia.allpointsrewards.core.utility.CommonUtils
import com.evrovia.allpointsrewards.functional.option.None
import com.evrovia.allpointsrewards.functional.option.Some
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.model.PlaceDetailsResponse
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.PlacesDetailScreen
import com.evrovia.allpointsrewards.view.observableUtil.createCombinedErrorHandler
import com.evrovia.allpointsrewards.view.observableUtil.showMessageDialog
import com.evrovia.allpointsrewards.view.whenHtmlParsed
import com.evrovia.riiser.R

import io.reactivex.functions.Consumer

class DealsMapScreen : AppCompatActivity(), ActivityLocationSource {

    /**
     * Assigned at the end of onCreate. The map-ready callback subscribes to its enableLocation,
     * and onActivityResult and onRequestPermissionsResult forward their results to it.
     */
    override lateinit var locationMixin: LocationAccessRequester

    private lateinit var toolbar: Toolbar
    private lateinit var toolBarTitle: TextView

    /**
     * Holds the places from the "dealArrayList" extra, or an empty list when that extra is
     * missing. Only its first entry decides where the camera starts.
     */
    private lateinit var sitesArrayList: ArrayList<PlaceDetailsResponse>
    private lateinit var imageLoader: ImageLoader
    /**
     * Set inside onMapReady before any marker is added. moveCameraTo, addFuelMarkerWithBitmap and
     * loadMapImage all read it, so calling them earlier throws because the lateinit property is
     * still unset.
     */
    private lateinit var mapView: GoogleMap
    /**
     * Comes from the "fromFakeActivity" extra. It switches onBackPressed from finishing this
     * screen to possibly starting PlacesDetailScreen.
     */
    private var fromFakeActivity: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.deal_map_screen)
        toolbar = findViewById(R.id.toolbar)
        toolBarTitle = toolbar.findViewById(R.id.toolbar_title)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        // The navigation icon goes through onBackPressed, so it follows the same back rules as the
        // hardware back key.
        toolbar.setNavigationOnClickListener { view -> onBackPressed() }
        imageLoader = AllPointRewardsApplication.getInstance().imageLoader
        fromFakeActivity = intent.getBooleanExtra("fromFakeActivity", false)
        sitesArrayList = intent.getParcelableArrayListExtra("dealArrayList")
                ?: ArrayList<PlaceDetailsResponse>()

        val headerValue = intent.getStringExtra("headerValue")

        toolBarTitle.text = headerValue
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            toolbar.setNavigationIcon(R.drawable.ic_back)
        }

        val fm = supportFragmentManager
        val mapFragment = fm.findFragmentById(R.id.mapview) as SupportMapFragment
        // The GoogleMap arrives asynchronously, so all marker, camera and click setup that needs
        // it lives inside this callback.
        mapFragment.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(googleMap: GoogleMap) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL)
                val settings = googleMap.getUiSettings()
                settings.setZoomControlsEnabled(false)
                settings.setMapToolbarEnabled(false)
                settings.setRotateGesturesEnabled(false)

                googleMap.setInfoWindowAdapter(InfoWindowAdapter(this@DealsMapScreen))
                // The my-location layer is turned on only when enableLocation emits and fine
                // location permission is held at that moment. A failed request instead shows a
                // message dialog through the combined error handler.
                locationMixin.enableLocation().subscribe(Consumer<Unit> {
                    if (ActivityCompat.checkSelfPermission(this@DealsMapScreen, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        googleMap.isMyLocationEnabled = true
                    }
                }, Consumer<Throwable> { error ->
                    val errorOption = Some(error)
                    val errorHandler = createCombinedErrorHandler({ message, onFinish ->
                        showMessageDialog(message, onFinish, null)
                    }, {})
                    errorOption.getOrNull()?.let { errorHandler(it) } ?: None
                })

                mapView = googleMap
                // With no places, the camera is left where the map starts. Otherwise it moves to
                // the first place at zoom 10.
                val placeDetails = sitesArrayList.firstOrNull()
                if (placeDetails != null) {
                    val latitude = placeDetails.latitude?.toDoubleOrNull() ?: 0.0
                    val longitude = placeDetails.longitude?.toDoubleOrNull() ?: 0.0
                    moveCameraTo(latitude, longitude)
                }

                val fuelSites = ArrayList<PlaceDetailsResponse>()
                val nonFuelSites = ArrayList<PlaceDetailsResponse>()
                // A site goes to nonFuelSites when both fields are null or blank.
                sitesArrayList.forEach { site ->
                    if (site.fuelBrandIcon.isNullOrBlank() && site.fuelPrice.isNullOrBlank()) {
                        nonFuelSites.add(site)
                    } else {
                        fuelSites.add(site)
                    }
                }

                nonFuelSites.forEachIndexed { index, site ->
                    val latitude = site.latitude?.toDoubleOrNull() ?: 0.0
                    val longitude = site.longitude?.toDoubleOrNull() ?: 0.0
                    val latLng = LatLng(latitude, longitude)
                    // Other-vendor places get the fixed map_pin icon at once. Every other non-fuel
                    // place gets a downloaded image through loadMapImage, so its marker appears
                    // only when that download answers.
                    if (site.isOtherVendor == true) {
                        val marker = MarkerOptions()
                                .position(latLng).title("$index|${site.placeName}")
                                .snippet(site.address1)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin))
                        mapView.addMarker(marker)
                    } else {
                        val tempImageView = findViewById<ImageView>(R.id.tempImageView)
                        loadMapImage(site, index, tempImageView, latLng)
                    }
                }

                // Every fuel brand download writes its bitmap into this one ImageView, so it ends
                // up showing whichever load answered last.
                val tempImageView = findViewById<ImageView>(R.id.tempImageView)
                fuelSites.forEachIndexed { index, site ->
                    val latitude = site.latitude?.toDoubleOrNull() ?: 0.0
                    val longitude = site.longitude?.toDoubleOrNull() ?: 0.0
                    val latLng = LatLng(latitude, longitude)

                    // A site in fuelSites with a null fuelBrandIcon, or a failed load, gets the
                    // fuel marker without the brand icon.
                    if (site.fuelBrandIcon != null) {
                        imageLoader.get(site.fuelBrandIcon, object : ImageLoader.ImageListener {
                            override fun onResponse(imageContainer: ImageLoader.ImageContainer, isImmediate: Boolean) {
                                tempImageView.setImageBitmap(imageContainer.bitmap)
                                // Volley's ImageLoader can call onResponse first with an empty
                                // container and again once the image has loaded. This null check
                                // stops the empty call from adding a marker, and the later call
                                // adds it.
                                imageContainer.bitmap?.let {
                                    addFuelMarkerWithBitmap(site, index, latLng, it)
                                }
                            }

                            override fun onErrorResponse(volleyError: VolleyError) {
                                addFuelMarkerWithBitmap(site, index, latLng, null)
                            }
                        })
                    } else addFuelMarkerWithBitmap(site, index, latLng, null)
                }

                // Marker titles are "<index>|<placeName>", and each list numbers its own sites
                // from 0, so one index can occur in both lists. The placeName check in
                // openPlaceDetails picks the list the marker came from. fuelSites is tried only
                // when the nonFuelSites entry does not match in name and address (the snippet),
                // and a screen opens only when the index is in range and the name matches.
                googleMap.setOnInfoWindowClickListener(object : GoogleMap.OnInfoWindowClickListener {
                    override fun onInfoWindowClick(marker: Marker) {
                        val extracted = marker.title?.split("[|]".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray()
                        // Example: nonFuelSites[0] is "Cafe" at "1 A St" and fuelSites[0] is "Gas"
                        // at "2 B St". A tap on "0|Gas" fails the "Cafe" name check, so it falls
                        // through to fuelSites[0], matches "Gas" and opens.
                        if (nonFuelSites.isNotEmpty() && extracted != null) {
                            if (nonFuelSites.size > extracted[0].toInt() && extracted.getOrElse(1) { "" } == nonFuelSites[extracted[0].toInt()].placeName
                                    && marker.snippet == nonFuelSites[extracted[0].toInt()].address1) {
                                openPlaceDetails(extracted, ArrayList(nonFuelSites), this@DealsMapScreen)
                                return
                            }
                        }
                        // This line is also reached when nonFuelSites is empty. openPlaceDetails
                        // then checks the fuel list by index and name only, not by address.
                        openPlaceDetails(extracted, ArrayList(fuelSites), this@DealsMapScreen)
                    }

                })
            }
        })
        // Assigned after the map callback is registered, and the body of onMapReady reads it.
        locationMixin = LocationAccessRequester(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Lets the location requester react to results of activities it started from this screen.
        locationMixin.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards permission answers so enableLocation can complete or fail.
        locationMixin.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Builds a fuel marker icon by drawing the map_view layout onto a mutable copy of an overlay
     * bitmap. The overlay is bg_fuel_overlay only when both fuelPrice and fuelBrandIcon are
     * non-blank, and bg_fuel_overlay_text otherwise. The decoded bitmap's size then fixes the size
     * of both the drawn layout and the marker.
     */
    private fun addFuelMarkerWithBitmap(site: PlaceDetailsResponse, index: Int, latLng: LatLng, bitmapPin: Bitmap?) {
        val bitmap = BitmapFactory.decodeResource(resources,
                if (site.fuelPrice?.isNotBlank() == true && site.fuelBrandIcon?.isNotBlank() == true)
                    R.drawable.bg_fuel_overlay else R.drawable.bg_fuel_overlay_text
        )
        // A BitmapFactory result is immutable by default, and a Canvas needs a mutable bitmap.
        // Copying with mutable true gives one it can draw on, and scaling to the bitmap's own
        // width and height keeps its size.
        val bitmap2 = Bitmap.createScaledBitmap(bitmap, bitmap.width, bitmap.height, false).copy(Bitmap.Config.ARGB_8888, true)

        val view = layoutInflater.inflate(R.layout.map_view, null)
        val mapLayout = view.findViewById<RelativeLayout>(R.id.mapLayout)
        val textContainer = view.findViewById<LinearLayout>(R.id.textContainer)
        val textView = view.findViewById<TextView>(R.id.textView)
        val dollarTextView = view.findViewById<TextView>(R.id.dollarTextView)
        textView.setTextAppearance(this, R.style.TextAppearance_style_F)
        dollarTextView.setTextAppearance(this, R.style.TextAppearance_style_F)
        val fuelBrandImageView = view.findViewById<ImageView>(R.id.fuelBrandImageView)

        // These calls change visibility, padding and layout params, so they must run before
        // measure and layout for the changes to show in the drawn image.
        bindMarkerIcon(bitmapPin, textContainer, fuelBrandImageView)
        showFuelPrice(site, textView, dollarTextView)

        val canvas = Canvas(bitmap2)
        // The inflated view has no parent and is never attached, so it must be measured and laid
        // out by hand before draw. EXACTLY specs force mapLayout to the overlay's pixel size, and
        // layout starts it 5 px in from the left edge.
        mapLayout.measure(View.MeasureSpec.makeMeasureSpec(canvas.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(canvas.height, View.MeasureSpec.EXACTLY))
        mapLayout.layout(5, 0, canvas.width, canvas.height)
        view.draw(canvas)
        // The title uses the index within fuelSites, which matches the list the click handler
        // falls back to.
        val marker = MarkerOptions().position(latLng).title("$index|${site.placeName}")
                .snippet(site.address1)
                .icon(BitmapDescriptorFactory.fromBitmap(bitmap2))
        mapView.addMarker(marker)
    }

    /**
     * When a brand bitmap is given, it is shown. When it is not, the image view is removed from
     * layout and the text container is centred with 4 px side padding. Its top margin is half of
     * CommonUtils.dpToPx(34f) as an Int; for example, 51 if that call returns 102.
     */
    private fun bindMarkerIcon(bitmapPin: Bitmap?, linearLayout: LinearLayout, fuelBrandImageView: ImageView) {
        if (bitmapPin != null) {
            fuelBrandImageView.setImageBitmap(bitmapPin)
            fuelBrandImageView.visibility = View.VISIBLE
        } else {
            fuelBrandImageView.visibility = View.GONE
            linearLayout.setPadding(4, 0, 4, 0)
            val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT)
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE)
            params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE)
            val dpToPx = CommonUtils.dpToPx(34f, this).toInt()
            params.setMargins(0, dpToPx / 2, 0, 0)
            linearLayout.setLayoutParams(params)
        }
    }

    /**
     * Adds the marker for a non-fuel, non-other-vendor place by downloading its mapImageUrl. On
     * success the image is scaled to CommonUtils.getIconSizeForDensity, whose element 0 is the
     * width and element 1 the height. On a Volley error the plain map_pin icon is used instead.
     */
    private fun loadMapImage(site: PlaceDetailsResponse, index: Int, tempImageView: ImageView, latLng: LatLng) {
        imageLoader.get(site.mapImageUrl, object : ImageLoader.ImageListener {
            override fun onResponse(imageContainer: ImageLoader.ImageContainer, isImmediate: Boolean) {
                val bitmap = imageContainer.bitmap
                tempImageView.setImageBitmap(bitmap)
                bitmap?.let {
                    val iconSizeForDensity = CommonUtils.getIconSizeForDensity(this@DealsMapScreen)
                    val width_ph = iconSizeForDensity.get(0)
                    val height_ph = iconSizeForDensity.get(1)
                    // The scale ignores the source aspect ratio, and filtering is off. The
                    // ARGB_8888 copy gives the marker its own bitmap, apart from the one the
                    // loader returned.
                    val bitmap1 = Bitmap.createScaledBitmap(bitmap, width_ph, height_ph, false).copy(Bitmap.Config.ARGB_8888, true)
                    val marker = MarkerOptions().position(latLng).title("$index|${site.placeName}")
                            .snippet(site.address1)
                            .icon(BitmapDescriptorFactory.fromBitmap(bitmap1))
                    mapView.addMarker(marker)
                }
            }

            override fun onErrorResponse(volleyError: VolleyError) {
                mapView.addMarker(MarkerOptions().position(latLng).title("$index|${site.placeName}")
                        .snippet(site.address1)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin)))
            }
        })
    }

    private fun moveCameraTo(latitude: Double, longitude: Double) {
        // zoom in camera on first site
        val cameraPosition = CameraPosition.Builder().target(LatLng(latitude, longitude)).zoom(10F).build()
        mapView.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
    }

    /**
     * When fromFakeActivity is set, back never finishes this screen. With detailMode 1 it starts
     * PlacesDetailScreen with placeId, screenMode and isStackCleared set to true, and with any
     * other detailMode it does nothing. Without the flag, the screen finishes and the default back
     * handling runs.
     */
    override fun onBackPressed() {
        val detailMode = intent.getIntExtra("detailMode", -1)
        if (fromFakeActivity) {
            if (detailMode == 1) {
                val detailIntent = Intent(this, PlacesDetailScreen::class.java)
                detailIntent.putExtra("placeId", intent.getStringExtra("placeId")).putExtra("screenMode", intent.getIntExtra("screenMode", -1)).putExtra("isStackCleared", true)
                startActivity(detailIntent)
            }
        } else {
            finish()
            super.onBackPressed()
        }
    }

    /**
     * getInfoWindow always returns a view, so it replaces the whole default info window, and
     * getInfoContents is not consulted.
     */
    internal inner class InfoWindowAdapter(context: Context) : GoogleMap.InfoWindowAdapter {
        private val inflater: LayoutInflater
        private val balloonView: View

        init {
            inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            // Inflated once with no parent and reused for every marker the adapter renders.
            balloonView = inflater.inflate(R.layout.balloon_overlay, null)
        }

        /**
         * One balloonView is shared by all markers, and its text is overwritten on each call.
         * The title text is the part after '|', or empty if there is none, and a null placeName
         * shows up as the text "null".
         */
        override fun getInfoWindow(marker: Marker): View {
            // The views are looked up and restyled on every call, even though the balloon is built
            // only once.
            val textViewBalloonTitle = balloonView.findViewById<TextView>(R.id.balloon_item_title)
            val snippetTextView = balloonView.findViewById<TextView>(R.id.balloon_item_snippet)
            snippetTextView.setTextAppearance(this@DealsMapScreen, R.style.TextAppearance_style_G)
            textViewBalloonTitle.setTextAppearance(this@DealsMapScreen, R.style.TextAppearance_style_F)
            if (marker.title != null) {
                // marker titles are written as "<index>|<placeName>"
                val extracted = marker.title.split("[|]".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                textViewBalloonTitle.text = extracted.getOrElse(1) { "" }
                snippetTextView.text = marker.snippet
            }
            return balloonView
        }

        override fun getInfoContents(marker: Marker): View? {
            return null
        }
    }


    companion object {
        /**
         * Reads the index from extracted[0] and opens PlacesDetailScreen only when that index is
         * below sites.size, extracted[1] equals that place's placeName, and the place is not an
         * other vendor. A null or empty sites list does nothing. extracted must not be null once
         * sites has entries, because it is asserted with !!. For example, ["2","Gas"] against a
         * list of 2 places opens nothing.
         */
        fun openPlaceDetails(extracted: Array<String>?, sites: java.util.ArrayList<PlaceDetailsResponse>?, context: Context) {
            if (sites != null && !sites.isEmpty()) {
                if (extracted!!.get(0).toInt() < sites.size && extracted.getOrElse(1) { "" } == sites[extracted.get(0).toInt()].placeName) {
                    if (sites[extracted.get(0).toInt()].isOtherVendor != true) {
                        val detailIntent = Intent(context, PlacesDetailScreen::class.java)
                        startPlaceDetails(detailIntent, sites[extracted.get(0).toInt()], context)
                    }
                }
            }
        }

        private fun startPlaceDetails(detailIntent: Intent, placeDetailsResponse: PlaceDetailsResponse, context: Context) {
            // The detail screen receives the place's placeId and googlePlaceReferenceId as extras.
            context.startActivity(detailIntent.putExtra("placeId", placeDetailsResponse.placeId).putExtra("GooglePlaceReferenceId", placeDetailsResponse.googlePlaceReferenceId))
        }

        /**
         * A null fuelPrice leaves both price views as inflated. Otherwise whenHtmlParsed gets two
         * lambdas: the first sets textView to the value it receives and shows it, and the second
         * hides both textView and dollarTextView.
         */
        private fun showFuelPrice(site: PlaceDetailsResponse, textView: TextView, dollarTextView: TextView) {
            site.fuelPrice?.let {
                it.whenHtmlParsed({
                    textView.text = it
                    textView.visibility = View.VISIBLE
                }, {
                    textView.visibility = View.GONE
                    dollarTextView.visibility = View.GONE
                })
            }
        }
    }

}
