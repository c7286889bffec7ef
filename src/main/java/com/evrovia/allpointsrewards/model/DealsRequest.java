/*
 * Request body for deal lookups. It adds category, deal, place, product and favorite filters, plus
 * device position and GPS accuracy, to the shared CommonRequestParameters fields. Gson writes
 * everything into one JSON object. Every added field is a string that stays null until a setter
 * runs, so a caller fills in only the filters it needs.
 */
package com.evrovia.allpointsrewards.model;

import com.google.gson.annotations.SerializedName;

public class DealsRequest extends CommonRequestParameters {

    @SerializedName("CategoryId")
    private String categoryId;
    @SerializedName("DealId")
    private String dealId;
    /**
     * DeviceLatitude and DeviceLongitude are keys separate from the inherited Latitude and
     * Longitude, so both pairs can go out in one body.
     */
    @SerializedName("DeviceLatitude")
    private String deviceLatitude;
    @SerializedName("DeviceLongitude")
    private String deviceLongitude;
    @SerializedName("GPSAccuracyInFeet")
    private String gpsAccuracyInFeet;
    @SerializedName("PlaceId")
    private String placeId;
    @SerializedName("ProductId")
    private String productId;
    /**
     * The Java field is named favorite, but the JSON key is IsFavorite. The flag travels as text,
     * not as a boolean.
     */
    @SerializedName("IsFavorite")
    private String favorite;

    public String getDeviceLatitude() {
        return deviceLatitude;
    }

    public void setDeviceLatitude(String deviceLatitude) {
        this.deviceLatitude = deviceLatitude;
    }

    public String getGpsAccuracyInFeet() {
        return gpsAccuracyInFeet;
    }

    public void setGpsAccuracyInFeet(String gpsAccuracyInFeet) {
        this.gpsAccuracyInFeet = gpsAccuracyInFeet;
    }

    public String getDeviceLongitude() {
        return deviceLongitude;
    }

    public void setDeviceLongitude(String deviceLongitude) {
        this.deviceLongitude = deviceLongitude;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getDealId() {
        return dealId;
    }

    public void setDealId(String dealId) {
        this.dealId = dealId;
    }

    public String getFavorite() {
        return favorite;
    }

    public void setFavorite(String favorite) {
        this.favorite = favorite;
    }
}
