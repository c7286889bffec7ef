/*
 * Holds three tag image URLs and a total reward count. Gson fills it from JSON, and it moves
 * between Android components as a Parcelable. writeToParcel and the Parcel constructor must handle
 * the same fields in the same order, three strings then one int, because a Parcel carries no field
 * names.
 */
package com.evrovia.allpointsrewards.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class DefaultTags implements Parcelable {

    @SerializedName("TagImageURL1")
    private String tagImageURL1;
    @SerializedName("TagImageURL2")
    private String tagImageURL2;
    @SerializedName("TagImageURL3")
    private String tagImageURL3;
    @SerializedName("TotalRewardCount")
    private int totalRewardCount;

    /**
     * No-argument constructor kept alongside the Parcel one, so Gson can build instances through
     * it.
     */
    public DefaultTags() {
    }

    /**
     * Reads the values back in exactly the order writeToParcel wrote them. An extra or reordered
     * read would shift every later value.
     */
    public DefaultTags(Parcel in) {
        tagImageURL1 = in.readString();
        tagImageURL2 = in.readString();
        tagImageURL3 = in.readString();
        totalRewardCount = in.readInt();
    }

    public String getTagImageURL1() {
        return tagImageURL1;
    }

    public void setTagImageURL1(String tagImageURL1) {
        this.tagImageURL1 = tagImageURL1;
    }

    public String getTagImageURL2() {
        return tagImageURL2;
    }

    public void setTagImageURL2(String tagImageURL2) {
        this.tagImageURL2 = tagImageURL2;
    }

    public String getTagImageURL3() {
        return tagImageURL3;
    }

    public void setTagImageURL3(String tagImageURL3) {
        this.tagImageURL3 = tagImageURL3;
    }

    public int getTotalRewardCount() {
        return totalRewardCount;
    }

    public void setTotalRewardCount(int totalRewardCount) {
        this.totalRewardCount = totalRewardCount;
    }

    @Override
    public int describeContents() {
        // Zero declares that the parcel content holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(tagImageURL1);
        parcel.writeString(tagImageURL2);
        parcel.writeString(tagImageURL3);
        parcel.writeInt(totalRewardCount);
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild instances. newArray
     * returns an array of the requested size filled with nulls.
     */
    public static final Parcelable.Creator<DefaultTags> CREATOR = new Parcelable.Creator<DefaultTags>() {
        public DefaultTags createFromParcel(Parcel in) {
            return new DefaultTags(in);
        }

        public DefaultTags[] newArray(int size) {
            return new DefaultTags[size];
        }
    };

}
