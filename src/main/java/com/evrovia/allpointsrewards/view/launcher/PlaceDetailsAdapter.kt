/*
 * Binds one place's details into a list row. The RowDelegate supplies the row layout and creates a
 * PlaceViewHolder for it. On bind, the holder fills the image, name, phone, address and fuel views
 * from the single PlaceDetailsResponse the delegate was built with. Images are fetched with
 * Picasso, the phone number is formatted for the place's country, and the fuel views are filled
 * only when some fuel data is present.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.evrovia.allpointsrewards.functional.curry
import com.evrovia.allpointsrewards.model.PlaceDetailsResponse
import com.evrovia.allpointsrewards.view.RowDelegate
import com.evrovia.allpointsrewards.view.formatPhoneNumber
import com.evrovia.allpointsrewards.view.registrationScreen.util.Country
import com.evrovia.allpointsrewards.view.whenHtmlParsed
import com.evrovia.riiser.R
import com.squareup.picasso.Picasso
import java.lang.StringBuffer

class PlaceDetailsAdapter(
        private val activity: Activity,
        val placeDetails : PlaceDetailsResponse
) : RowDelegate() {
    override fun getLayoutId() = R.layout.place_details_list_item
    override fun createViewHolder(view: View): RecyclerView.ViewHolder = PlaceViewHolder(
            view)

    /**
     * The cast assumes the holder came from createViewHolder; any other ViewHolder type throws
     * ClassCastException.
     */
    override fun bindViewHolder(holder: RecyclerView.ViewHolder) {

        (holder as PlaceViewHolder).bind()

    }

    inner class PlaceViewHolder(private val view: View) : RecyclerView.ViewHolder(view){
        private val dealImage: ImageView = view.findViewById(R.id.imgDealPlaces)
        private val fuelIcon: ImageView = view.findViewById(R.id.imgFuelIcon)
        private val fuelPriceText: TextView = view.findViewById(R.id.fuelPriceText)
        private val placeNameText: TextView = view.findViewById(R.id.txtPlacesName)
        private val addressText: TextView = view.findViewById(R.id.txtPlacesAddress)
        private val phoneText: TextView = view.findViewById(R.id.txtPlacePhoneNumber)

        fun bind() {
            Picasso.get()
                    .load(placeDetails.imageName)
                    .into(dealImage)


            // The phone is shown only when both phone and country exist and the country matches a
            // Country code. formatPhoneNumber is partially applied with that Country through curry
            // and then called with the number. An unknown code leaves the text null.
            phoneText.text = if (placeDetails.phone != null && placeDetails.country != null) {
                Country.values().firstOrNull { it.code == placeDetails.country!! }
                        ?.let { country ->
                            curry { c:Country, phone:String -> formatPhoneNumber(c, phone) }(country)
                        }?.invoke(placeDetails.phone!!)
            } else null
            placeNameText.text = placeDetails.placeName

            // Parts are joined as address1, then a comma and line break before city, then a comma
            // before state, e.g. "12 Main St", "Austin", "TX" gives "12 Main St," with "Austin,
            // TX" on the next line.
            val formattedAddress = StringBuffer()

            if (placeDetails.address1 != null) formattedAddress.append(placeDetails.address1)
            if (placeDetails.city != null) formattedAddress.append(",\n").append(placeDetails.city)
            if (placeDetails.state != null) formattedAddress.append(", ").append(placeDetails.state)

            addressText.text = formattedAddress

            // The fuel views are left untouched unless the brand icon, type or price is non-blank;
            // the type is only checked, never displayed.
            if (!placeDetails.fuelBrandIcon.isNullOrBlank() || !placeDetails.fuelType.isNullOrBlank()
                    || !placeDetails.fuelPrice.isNullOrBlank()) {
                if(!placeDetails.fuelBrandIcon.isNullOrBlank()) {
                    Picasso.get()
                            .load(placeDetails.fuelBrandIcon)
                            .into(fuelIcon)
                }
                placeDetails.fuelPrice.whenHtmlParsed({
                    fuelPriceText.text = it
                    // A present but blank icon name gets the default fuel drawable; a null one
                    // keeps whatever image the view already holds.
                    if(placeDetails.fuelBrandIcon!=null&&placeDetails.fuelBrandIcon!!.isBlank()) fuelIcon.setImageResource(R.drawable.ic_default_list_fuel)
                }, {})
            }
        }
    }
}
