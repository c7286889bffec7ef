/*
 * Supplies the fields every request subclass shares: device description, location, identity and
 * app settings. Gson writes them into the same JSON object as the subclass's own fields. Several
 * fields take defaults at construction from android.os.Build, AppConstants or fixed strings, so a
 * new request already carries device and app values before any setter runs. modelNumber, oSVersion
 * and miles are public fields as well as having accessors, so callers can change them either way.
 */
package com.evrovia.allpointsrewards.model;

import android.os.Build;

import com.google.gson.annotations.SerializedName;
import com.evrovia.allpointsrewards.core.config2.AppConstants;

public class CommonRequestParameters {
    @SerializedName("ConsumerId")
    private String consumerId;
    @SerializedName("ModelNumber")
    public String modelNumber = Build.MANUFACTURER + " " + Build.MODEL;
    @SerializedName("OSVersion")
    public String oSVersion = Build.VERSION.RELEASE;
    @SerializedName("Latitude")
    private String latitude;
    @SerializedName("Longitude")
    private String longitude;
    @SerializedName("LoginId")
    private String loginId;
    @SerializedName("DeviceId")
    private String deviceId;
    /**
     * OS type, app version, retailer id and auth key start with fixed defaults. Their setters can
     * override them for a single request.
     */
    @SerializedName("OSType")
    private String osType = "Android";
    @SerializedName("AppVersion")
    private String appVersion = "5.8.12";
    @SerializedName("AppRetailerId")
    private String appRetailerId = AppConstants.APP_RETAILER_ID;
    @SerializedName("AuthKey")
    private String authKey = "YOUR_AUTH_KEY";
    @SerializedName("Miles")
    public String miles = "0";

    public String getConsumerId() {
        return consumerId;
    }

    public void setConsumerId(String consumerId) {
        this.consumerId = consumerId;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    /**
     * The accessor names follow the field name oSVersion as written, which gives getoSVersion and
     * setoSVersion.
     */
    public String getoSVersion() {
        return oSVersion;
    }

    public void setoSVersion(String oSVersion) {
        this.oSVersion = oSVersion;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAppRetailerId() {
        return appRetailerId;
    }

    public void setAppRetailerId(String appRetailerId) {
        this.appRetailerId = appRetailerId;
    }

    public String getOsType() {
        return osType;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public String getAuthKey() {
        return authKey;
    }

    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    public String getMiles() {
        return miles;
    }

    public void setMiles(String miles) {
        this.miles = miles;
    }
}
