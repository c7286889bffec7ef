/*
 * One retailer's reward summary as Gson reads it from JSON. It holds the retailer name and id, a
 * loyalty id, a tag image URL, an earned reward count, a parsed flag, and a list of RewardInfo
 * entries under the key Info.
 */
package com.evrovia.allpointsrewards.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class RewardSummary {

    @SerializedName("LoyaltyRFID")
    private String loyaltyRFID;
    @SerializedName("RetailerId")
    private String retailerId;
    @SerializedName("RetailerName")
    private String retailerName;
    @SerializedName("TagImageURL")
    private String tagImageURL;
    /**
     * The JSON key is Parsed while the field is isParsed. The accessors isParsed() and setParsed()
     * read and write this same field, and a missing key leaves it false.
     */
    @SerializedName("Parsed")
    private boolean isParsed;
    /**
     * An int, so it stays 0 when the JSON lacks the key.
     */
    @SerializedName("EarnedRewardCount")
    private int earnedRewardCount;

    /**
     * If the JSON has no Info key, this list stays null, so iterating over it needs a null check
     * first.
     */
    @SerializedName("Info")
    private ArrayList<RewardInfo> rewardInfo;

    /**
     * Returns the stored list itself, not a copy, so changes a caller makes show up in this
     * object.
     */
    public ArrayList<RewardInfo> getRewardInfo() {
        return rewardInfo;
    }

    public void setRewardInfo(ArrayList<RewardInfo> rewardInfo) {
        this.rewardInfo = rewardInfo;
    }

    public String getLoyaltyRFID() {
        return loyaltyRFID;
    }

    public void setLoyaltyRFID(String loyaltyRFID) {
        this.loyaltyRFID = loyaltyRFID;
    }

    public String getRetailerId() {
        return retailerId;
    }

    public void setRetailerId(String retailerId) {
        this.retailerId = retailerId;
    }

    public String getRetailerName() {
        return retailerName;
    }

    public void setRetailerName(String retailerName) {
        this.retailerName = retailerName;
    }

    public String getTagImageURL() {
        return tagImageURL;
    }

    public void setTagImageURL(String tagImageURL) {
        this.tagImageURL = tagImageURL;
    }

    public boolean isParsed() {
        return isParsed;
    }

    public void setParsed(boolean parsed) {
        isParsed = parsed;
    }

    public int getEarnedRewardCount() {
        return earnedRewardCount;
    }

    public void setEarnedRewardCount(int earnedRewardCount) {
        this.earnedRewardCount = earnedRewardCount;
    }

}
