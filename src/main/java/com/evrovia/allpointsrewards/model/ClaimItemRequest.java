/*
 * Request body that adds a reward earned id, deal id, reward id and GPS accuracy to the inherited
 * CommonRequestParameters fields. Gson writes all of them into one JSON object. The request URL
 * and response class name travel with the same object, but neither has an explicit JSON key.
 */
package com.evrovia.allpointsrewards.model;

import com.google.gson.annotations.SerializedName;

public class ClaimItemRequest extends CommonRequestParameters {


    @SerializedName("RewardEarnedId")
    private String rewardEarnedId;
    @SerializedName("DealId")
    private String dealId;
    /**
     * Accuracy is held as text, like every field here, so a caller formats the number before
     * setting it.
     */
    @SerializedName("GPSAccuracyInFeet")
    private String gpsAccuracyInFeet;
    @SerializedName("RewardId")
    private String rewardId;


    private String requestUrl;

    public String getRewardEarnedId() {
        return rewardEarnedId;
    }

    public void setRewardEarnedId(String rewardEarnedId) {
        this.rewardEarnedId = rewardEarnedId;
    }

    public String getDealId() {
        return dealId;
    }

    public void setDealId(String dealId) {
        this.dealId = dealId;
    }

    public String getGpsAccuracyInFeet() {
        return gpsAccuracyInFeet;
    }

    public void setGpsAccuracyInFeet(String gpsAccuracyInFeet) {
        this.gpsAccuracyInFeet = gpsAccuracyInFeet;
    }

    public String getRewardId() {
        return rewardId;
    }

    public void setRewardId(String rewardId) {
        this.rewardId = rewardId;
    }

    /**
     * Like requestUrl, this field is unannotated. It stores a class name as text, not a Class
     * object.
     */
    private String responseClassName;

    public String getResponseClassName() {
        return responseClassName;
    }

    public void setResponseClassName(String responseClassName) {
        this.responseClassName = responseClassName;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }
}
