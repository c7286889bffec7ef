/*
 * Shows place search results as rows 102dp tall, followed by one footer row after the last place.
 * getItemCount adds one slot for the footer. getItemViewType maps that extra position to FOOTER,
 * and onCreateViewHolder inflates either a place row or the footer layout. onBindViewHolder fills
 * only place rows: name, address, favourite star, logo, fuel price, brand icon and distance.
 * Images load through the application's shared Volley ImageLoader. Each row is tagged with its
 * position, and clicks go through this adapter to the OnItemClickListener.
 */
package com.evrovia.allpointsrewards.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.ImageLoader;
import com.evrovia.allpointsrewards.core.StringUtilsKt;
import com.evrovia.allpointsrewards.core.utility.CommonUtils;
import com.evrovia.allpointsrewards.model.PlaceDetailsResponse;
import com.evrovia.allpointsrewards.view.ViewUtilsKt;
import com.evrovia.allpointsrewards.view.adapter.holder.FooterViewHolder;
import com.evrovia.allpointsrewards.view.adapter.holder.PlaceViewHolder;
import com.evrovia.allpointsrewards.view.listener.OnItemClickListener;
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication;
import com.evrovia.riiser.R;

import java.net.URI;
import java.net.URL;
import java.util.List;

import kotlin.Unit;

public class PlaceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * View-type codes; any type other than PLACES_ROW is given a footer holder.
     */
    private static final int PLACES_ROW = 2;
    private static final int FOOTER = 3;

    /**
     * Needed both for converting dp to pixels and for localizing distance units.
     */
    private final Context context;
    private final int layoutResId;
    private final List<PlaceDetailsResponse> places;
    private OnItemClickListener listener;
    /**
     * Taken from the application instance, so every row's NetworkImageView shares one loader.
     */
    private final ImageLoader imageLoader;


    public PlaceAdapter(Context context, int layoutResId, List<PlaceDetailsResponse> places) {
        this.context = context;
        this.layoutResId = layoutResId;
        this.places = places;
        imageLoader = AllPointRewardsApplication.getInstance().getImageLoader();
    }

    @Override
    public int getItemCount() {
        // With 5 places the count is 6 and position 5 is the footer. A null list gives 0, which
        // means there is no footer either.
        return places != null ? places.size() + 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == PLACES_ROW)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
            applyItemLayout(view);
            return new PlaceViewHolder(view);
        }

        // The footer layout keeps its inflated size, because only place rows go through
        // applyItemLayout.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_footer_view, parent, false);
        return new FooterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder1, int position) {
        // Footer holders are skipped, so the footer shows exactly as inflated.
        if (holder1 instanceof PlaceViewHolder) {

            final PlaceViewHolder holder = (PlaceViewHolder) holder1;

            String address = "";

            holder.placeNameText.setText(places.get(position).getPlaceName());

            // A null address1 leaves an empty street part. For example, address1 " 12 Main St "
            // with city "Austin" gives "12 Main St, Austin", while a null address1 with city
            // "Austin" gives ", Austin".
            if (places.get(position).getAddress1() != null)
                address = places.get(position).getAddress1().trim();
            else address = "";

            if (!TextUtils.isEmpty(places.get(position).getCity()))
                address+=", "+ places.get(position).getCity();

            holder.addressText.setText(address);

            PlaceDetailsResponse place = places.get(position);

            if (place != null) {
                Boolean isFavorite = place.getIsFavorite();
                // A null isFavorite counts as not favourite. INVISIBLE keeps the star's space, so
                // the row layout does not shift.
                if (isFavorite != null && isFavorite) {
                    holder.favoriteIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.favoriteIcon.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.favoriteIcon.setVisibility(View.INVISIBLE);
            }


            // place logo; the URL is re-encoded through URI before loading
            if (StringUtilsKt.isNotNullOrEmpty(places.get(position).getImageName())) {

                // Splitting the URL and rebuilding it with the multi-argument URI constructor
                // percent-encodes characters such as spaces. A malformed URL is logged, and
                // the logo is cleared for this bind.
                try {
                    String imageURL = places.get(position).getImageName();
                    URL url = new URL(imageURL);
                    URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
                    url = uri.toURL();

                    holder.placeLogo.setImageUrl(url.toString(), imageLoader);

                }catch(Exception ex) {
                    ex.printStackTrace();
                    holder.placeLogo.setImageUrl("", imageLoader);
                }
            } else {
                // The logo URL is cleared even when the place has no image, so a recycled row
                // never keeps the previous place's logo.
                holder.placeLogo.setImageUrl("", imageLoader);
            }

            if (places.get(position).getFuelPrice()!=null && StringUtilsKt.isNotNullOrEmpty(places.get(position).getFuelPrice())) {
                bindFuelPrice(places.get(position), holder);
            }else {
                // With no price, the price text and its layout are hidden but still take up space,
                // while the dollar text is removed from layout.
                holder.fuelPriceText.setVisibility(View.INVISIBLE);
                holder.dollarText.setVisibility(View.GONE);
                holder.fuelPriceLayout.setVisibility(View.INVISIBLE);
            }

            if (StringUtilsKt.isNotNullOrEmpty(places.get(position).getFuelBrandIcon())) {
                holder.fuelBrandIcon.setImageUrl(places.get(position).getFuelBrandIcon(), imageLoader);
                holder.fuelBrandIcon.setVisibility(View.VISIBLE);
                holder.fuelIconFlipper.setVisibility(View.VISIBLE);

            }else {
                // Without a brand icon URL, the icon area is still shown when there is a price:
                // the URL is cleared and the default fuel drawable is set instead.
                if (places.get(position).getFuelPrice()!=null && StringUtilsKt.isNotNullOrEmpty(places.get(position).getFuelPrice())) {
                    holder.fuelBrandIcon.setImageUrl("", imageLoader);
                    holder.fuelBrandIcon.setDefaultImageResId(R.drawable.ic_default_list_fuel);
                    holder.fuelBrandIcon.setVisibility(View.VISIBLE);
                    holder.fuelIconFlipper.setVisibility(View.VISIBLE);

                }else{
                    holder.fuelBrandIcon.setVisibility(View.INVISIBLE);
                    holder.fuelIconFlipper.setVisibility(View.INVISIBLE);

                }

            }

            String units = " mi";
            if(places.get(position).getDistance() != null) {
                // A distance of "-1" shows empty text. For any other value the unit is appended,
                // so "2.5" becomes "2.5 mi", and the result is passed on for localization.
                if(places.get(position).getDistance().equalsIgnoreCase("-1")) {
                    holder.distanceText.setText("");
                }else{
                    String distanceUnit = places.get(position).getDistance()+units;
                    String localizedDistanceUnit = ViewUtilsKt.localizeDistanceUnits(distanceUnit, context);
                    holder.distanceText.setText(localizedDistanceUnit);
                }
            } else {
                holder.distanceText.setText("");
            }
            // The distance view is made visible in every case, including when its text is empty.
            holder.distanceText.setVisibility(View.VISIBLE);

            holder1.itemView.setTag(position);
            holder1.itemView.setOnClickListener(this);
        }

    }

    private void bindFuelPrice(PlaceDetailsResponse place, PlaceViewHolder holder) {
        // Passes the raw price string to whenHtmlParsed along with two callbacks; the first one
        // receives the parsed Spanned text.
        ViewUtilsKt.whenHtmlParsed(place.getFuelPrice(),
                text -> showFuelPrice(holder, text),
                () -> hideFuelPrice()
        );
    }

    /**
     * Returns Unit.INSTANCE so that it can serve as a Kotlin function type from Java. Showing the
     * price hides the dollar text.
     */
    private static Unit showFuelPrice(PlaceViewHolder holder, Spanned text) {
       holder.fuelPriceText.setText(text);
       holder.fuelPriceText.setVisibility(View.VISIBLE);
       holder.dollarText.setVisibility(View.GONE);
       holder.fuelPriceLayout.setVisibility(View.VISIBLE);
       return Unit.INSTANCE;
    }

    /**
     * Changes no views; it only satisfies the second callback.
     */
    private static Unit hideFuelPrice() {
        return Unit.INSTANCE;
    }

    private boolean isFooterPosition(int position) {
        // The footer sits one past the last place index, which equals places.size().
        return position == places.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (isFooterPosition(position)) return FOOTER;
        return PLACES_ROW;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            // The tag is the position set in onBindViewHolder, unboxed from an Integer.
            listener.onItemClick(view, (int) view.getTag());
        }
    }

    /**
     * Sets full width and a 102dp height, truncating the pixel value to an int.
     */
    private void applyItemLayout(final View view) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                (int) CommonUtils.dpToPx(102.0F, context));

        if (view != null)
            view.setLayoutParams(lp);

    }
}
