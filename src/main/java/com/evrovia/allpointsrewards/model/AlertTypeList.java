/*
 * Holds one alert type as Gson reads or writes it in JSON. Each field is bound to its JSON key by
 * @SerializedName, so renaming a Java field leaves the wire format unchanged.
 */
package com.evrovia.allpointsrewards.model;

import com.google.gson.annotations.SerializedName;

public class AlertTypeList {

    @SerializedName("AlertName")
    private String alertName;
    @SerializedName("AlertTypeId")
    private String alertTypeId;
    @SerializedName("AlertValue")
    private String alertValue;

    public String getAlertName() {
        return alertName;
    }

    public void setAlertName(String alertName) {
        this.alertName = alertName;
    }

    public String getAlertTypeId() {
        return alertTypeId;
    }

    public void setAlertTypeId(String alertTypeId) {
        this.alertTypeId = alertTypeId;
    }

    public String getAlertValue() {
        return alertValue;
    }

    public void setAlertValue(String alertValue) {
        this.alertValue = alertValue;
    }

    @Override
    public String toString() {
        // The text shows only alertName and alertTypeId; alertValue does not appear in it.
        return "AlertTypeList [alertName=" + alertName + ", alertTypeId=" + alertTypeId + "]";
    }
}
