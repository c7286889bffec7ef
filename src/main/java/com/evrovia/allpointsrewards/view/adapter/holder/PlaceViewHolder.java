/*
 * Caches the child views of one place row, looking each one up by id once when the holder is
 * created. PlaceAdapter then writes text, images and visibility straight to the public fields on
 * every rebind without searching the view tree again. The private fields are looked up the same
 * way but are kept inside the holder.
 */
package com.evrovia.allpointsrewards.view.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.evrovia.allpointsrewards.core.utility.widget.CustomViewFlipper;
import com.evrovia.riiser.R;

public class PlaceViewHolder extends RecyclerView.ViewHolder {

	public TextView placeNameText;
	public TextView addressText;
	public TextView distanceText;
	private TextView noDataText;
	private Button tryAgainButton;
	private final LinearLayout listItemLayout;
	public ImageView favoriteIcon;
	/**
	 * The logo and brand icon are Volley NetworkImageViews, which load a URL through the adapter's
	 * shared ImageLoader; an empty URL clears the image.
	 */
	public NetworkImageView placeLogo;
	public NetworkImageView fuelBrandIcon;
	public CustomViewFlipper fuelIconFlipper;
	public TextView fuelPriceText;
	public TextView dollarText;
	private RelativeLayout bottomLayout;
	public RelativeLayout fuelPriceLayout;

	public PlaceViewHolder(View v) {
		super(v);

		// Each field is still null when its line runs, because nothing assigns it earlier, so
		// every conditional here takes the findViewById branch.
		placeNameText = (placeNameText==null ? (TextView) v.findViewById(R.id.txtPlaceName) : placeNameText);
		addressText = (addressText==null ? (TextView) v.findViewById(R.id.txtPlaceAddress) : addressText);
		noDataText = (noDataText==null ? (TextView) v.findViewById(R.id.ptrTvNoDataText) : noDataText);
		tryAgainButton = (tryAgainButton==null ? (Button)v.findViewById(R.id.try_again_button) : tryAgainButton);
		distanceText = (distanceText==null ? (TextView) v.findViewById(R.id.txtDistanceFormPlace) : distanceText);
		placeLogo = (placeLogo==null ? (NetworkImageView) v.findViewById(R.id.imgvPlacesLogo) : placeLogo);
		favoriteIcon = (favoriteIcon==null ? (ImageView) v.findViewById(R.id.imgFavoriteStar) : favoriteIcon);

		fuelBrandIcon = (fuelBrandIcon==null ? (NetworkImageView) v.findViewById(R.id.imgFuelIcon) : fuelBrandIcon);
		fuelIconFlipper = (fuelIconFlipper==null ? (CustomViewFlipper) v.findViewById(R.id.fuelIconViewFlipper) : fuelIconFlipper);
		fuelPriceText = (fuelPriceText==null ? (TextView) v.findViewById(R.id.fuelPriceText) : fuelPriceText);
		dollarText = (dollarText==null ? (TextView) v.findViewById(R.id.dollarText) : dollarText);
		bottomLayout = (bottomLayout==null ? (RelativeLayout) v.findViewById(R.id.bottomLayout) : bottomLayout);
		// The adapter shows or hides this container together with the fuel price text.
		fuelPriceLayout = (fuelPriceLayout==null ? (RelativeLayout) v.findViewById(R.id.fuelPriceLayout) : fuelPriceLayout);

		// This field is final, so it is assigned directly once.
		listItemLayout = (LinearLayout) v.findViewById(R.id.listitem_type4_layout);
	}
}
