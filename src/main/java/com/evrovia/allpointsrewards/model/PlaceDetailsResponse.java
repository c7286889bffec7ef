/*
 * Gson fills the private fields by reflection through their SerializedName keys. The class has no
 * setters, so values arrive only through Gson or the Parcel path. toString is the object's JSON
 * text, and equals, hashCode and the Parcel all build on it.
 */
package com.evrovia.allpointsrewards.model;

import android.os.Parcel;
import android.os.Parcelable;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * One place as the places services return it. Parcelled as its JSON; equal when the JSON is equal.
 */
public class PlaceDetailsResponse implements OniErrorInterface, Parcelable {
    @SerializedName("PlaceId") private String placeId;
    @SerializedName("PlaceName") private String placeName;
    @SerializedName("Address1") private String address1;
    @SerializedName("City") private String city;
    @SerializedName("State") private String state;
    @SerializedName("Country") private String country;
    @SerializedName("Phone") private String phone;
    @SerializedName("ImageName") private String imageName;
    @SerializedName("MapImageUrl") private String mapImageUrl;
    @SerializedName("FuelBrandIcon") private String fuelBrandIcon;
    @SerializedName("FuelPrice") private String fuelPrice;
    @SerializedName("FuelType") private String fuelType;
    @SerializedName("Distance") private String distance;
    @SerializedName("Latitude") private String latitude;
    @SerializedName("Longitude") private String longitude;
    @SerializedName("GooglePlaceId") private String googlePlaceId;
    @SerializedName("GooglePlaceReferenceId") private String googlePlaceReferenceId;
    /**
     * These are Boolean objects, so a key missing from the JSON stays null; callers that unbox
     * them must check for null first.
     */
    @SerializedName("IsFavorite") private Boolean isFavorite;
    @SerializedName("IsOtherVendor") private Boolean isOtherVendor;
    @SerializedName("CheckinEnabled") private Boolean checkinEnabled;
    /**
     * Gson fills this list from the JSON array; it is null when the key is absent.
     */
    @SerializedName("PlaceDetailCategories") private List<PlaceDetailCategories> placeDetailCategories;
    /**
     * The capitalised field names give getErrorCode and getErrorMessage, which are the getters
     * that the Kotlin properties ErrorCode and ErrorMessage of OniErrorInterface compile to.
     */
    @SerializedName("ErrorCode") private String ErrorCode;
    @SerializedName("ErrorMessage") private String ErrorMessage;

    public String getPlaceId() { return placeId; }
    public String getPlaceName() { return placeName; }
    public String getAddress1() { return address1; }
    public String getCity() { return city; }
    public String getState() { return state; }
    public String getCountry() { return country; }
    public String getPhone() { return phone; }
    public String getImageName() { return imageName; }
    public String getMapImageUrl() { return mapImageUrl; }
    public String getFuelBrandIcon() { return fuelBrandIcon; }
    public String getFuelPrice() { return fuelPrice; }
    public String getFuelType() { return fuelType; }
    public String getDistance() { return distance; }
    public String getLatitude() { return latitude; }
    public String getLongitude() { return longitude; }
    public String getGooglePlaceId() { return googlePlaceId; }
    public String getGooglePlaceReferenceId() { return googlePlaceReferenceId; }
    public Boolean getIsFavorite() { return isFavorite; }
    public Boolean getIsOtherVendor() { return isOtherVendor; }
    public Boolean getCheckinEnabled() { return checkinEnabled; }
    public List<PlaceDetailCategories> getPlaceDetailCategories() { return placeDetailCategories; }
    public String getErrorCode() { return ErrorCode; }
    public String getErrorMessage() { return ErrorMessage; }

    /**
     * Two places are equal when their JSON texts match, so every field takes part, error fields
     * included; a null argument fails instanceof and returns false.
     */
    @Override public boolean equals(Object o) { return o instanceof PlaceDetailsResponse && toString().equals(o.toString()); }
    /**
     * Hashes the same JSON text, so equal places share a hash code. Each call serializes the whole
     * object again.
     */
    @Override public int hashCode() { return toString().hashCode(); }
    /**
     * A new Gson each call; with default settings it leaves null fields out of the text.
     */
    @Override public String toString() { return new Gson().toJson(this); }
    @Override public int describeContents() { return 0; }
    /**
     * Writes the JSON as one string, which CREATOR reads back.
     */
    @Override public void writeToParcel(Parcel dest, int flags) { dest.writeString(toString()); }

    public static final Parcelable.Creator<PlaceDetailsResponse> CREATOR = new Parcelable.Creator<PlaceDetailsResponse>() {
        // Rebuilds the place from that string with the same SerializedName keys that toString
        // used.
        @Override public PlaceDetailsResponse createFromParcel(Parcel source) { return new Gson().fromJson(source.readString(), PlaceDetailsResponse.class); }
        // The framework fills this array of nulls.
        @Override public PlaceDetailsResponse[] newArray(int size) { return new PlaceDetailsResponse[size]; }
    };
}
