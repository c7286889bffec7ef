/*
 * Request body that adds GPS accuracy, place id, social media type, share feature type and
 * DealRewardPlaceId to the shared CommonRequestParameters fields. Gson writes everything into one
 * JSON object, and each added field stays null until set.
 */
package com.evrovia.allpointsrewards.model;

import com.google.gson.annotations.SerializedName;

public class SmoAcknowledgementRequest extends CommonRequestParameters {


    @SerializedName("GPSAccuracyInFeet")
    private String accuracy;

    @SerializedName("PlaceId")
    private String placeId;

    @SerializedName("SocialMediaType")
    private String socialMediaType;

    @SerializedName("ShareFeatureType")
    private String shareFeatureType;

    /**
     * Kept apart from placeId; the two values go out under different keys.
     */
    @SerializedName("DealRewardPlaceId")
    private String dealRewardPlaceId;

    public String getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(String accuracy) {
        this.accuracy = accuracy;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public String getSocialMediaType() {
        return socialMediaType;
    }

    public void setSocialMediaType(String socialMediaType) {
        this.socialMediaType = socialMediaType;
    }

    public String getShareFeatureType() {
        return shareFeatureType;
    }

    public void setShareFeatureType(String shareFeatureType) {
        this.shareFeatureType = shareFeatureType;
    }

    public String getDealRewardPlaceId() {
        return dealRewardPlaceId;
    }

    public void setDealRewardPlaceId(String dealRewardPlaceId) {
        this.dealRewardPlaceId = dealRewardPlaceId;
    }
}
