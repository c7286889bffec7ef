/*
 * Request body for reward calls. It adds reward, earned reward, info, loyalty consumer, program
 * retailer, branded app, place and product ids, plus device position and GPS accuracy, to the
 * inherited CommonRequestParameters fields. Gson serializes them together into one JSON object,
 * with keys set by @SerializedName. Every added field is a string with no default, so any key the
 * caller leaves unset stays null.
 */
package com.evrovia.allpointsrewards.model;

import com.google.gson.annotations.SerializedName;

public class RewardRequest extends CommonRequestParameters {

    @SerializedName("RewardEarnedId")
    private String rewardEarnedId;

    @SerializedName("RewardId")
    private String rewardId;

    @SerializedName("InfoId")
    private String infoId;

    /**
     * Separate from the inherited ConsumerId, so both ids can be sent in one body.
     */
    @SerializedName("LoyaltyConsumerId")
    private String loyaltyConsumerId;

    /**
     * Separate from the inherited AppRetailerId, which has a default while this field starts null.
     */
    @SerializedName("ProgramRetailerId")
    private String programRetailerId;

    /**
     * The JSON key BrandedApp_Id keeps its underscore. The Java name copies it, so the accessors
     * are getBrandedApp_Id and setBrandedApp_Id.
     */
    @SerializedName("BrandedApp_Id")
    private String brandedApp_Id;

    @SerializedName("PlaceId")
    private String placeId;

    @SerializedName("ProductId")
    private String productId;

    /**
     * DeviceLatitude and DeviceLongitude are keys separate from the inherited Latitude and
     * Longitude.
     */
    @SerializedName("DeviceLatitude")
    private String deviceLatitude;

    @SerializedName("DeviceLongitude")
    private String deviceLongitude;

    /**
     * Accuracy is held as text under the same GPSAccuracyInFeet key that ClaimItemRequest and
     * DealsRequest use.
     */
    @SerializedName("GPSAccuracyInFeet")
    private String gpsAccuracyInFeet;

    public String getProgramRetailerId() {
        return programRetailerId;
    }

    public void setProgramRetailerId(String programRetailerId) {
        this.programRetailerId = programRetailerId;
    }

    public String getRewardEarnedId() {
        return rewardEarnedId;
    }

    public void setRewardEarnedId(String rewardEarnedId) {
        this.rewardEarnedId = rewardEarnedId;
    }

    public String getRewardId() {
        return rewardId;
    }

    public void setRewardId(String rewardId) {
        this.rewardId = rewardId;
    }

    public String getInfoId() {
        return infoId;
    }

    public void setInfoId(String infoId) {
        this.infoId = infoId;
    }

    public String getLoyaltyConsumerId() {
        return loyaltyConsumerId;
    }

    public void setLoyaltyConsumerId(String loyaltyConsumerId) {
        this.loyaltyConsumerId = loyaltyConsumerId;
    }

    public String getBrandedApp_Id() {
        return brandedApp_Id;
    }

    public void setBrandedApp_Id(String brandedApp_Id) {
        this.brandedApp_Id = brandedApp_Id;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getDeviceLatitude() {
        return deviceLatitude;
    }

    public void setDeviceLatitude(String deviceLatitude) {
        this.deviceLatitude = deviceLatitude;
    }

    public String getDeviceLongitude() {
        return deviceLongitude;
    }

    public void setDeviceLongitude(String deviceLongitude) {
        this.deviceLongitude = deviceLongitude;
    }

    public String getGpsAccuracyInFeet() {
        return gpsAccuracyInFeet;
    }

    public void setGpsAccuracyInFeet(String gpsAccuracyInFeet) {
        this.gpsAccuracyInFeet = gpsAccuracyInFeet;
    }
}
