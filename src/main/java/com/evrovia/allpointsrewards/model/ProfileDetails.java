/*
 * One labeled profile field and its value as Gson maps it from JSON. It also carries a group id, a
 * header title and a sort order, which callers can use to group and order fields.
 */
package com.evrovia.allpointsrewards.model;

import com.google.gson.annotations.SerializedName;

public class ProfileDetails {

    @SerializedName("FieldLabel")
    private String fieldLabel;
    @SerializedName("FieldValue")
    private String fieldValue;
    /**
     * groupId and sortOrder are ints, so when the JSON lacks them they stay 0 rather than null.
     */
    @SerializedName("GroupId")
    private int groupId;
    @SerializedName("HeaderTitle")
    private String headerTitle;
    @SerializedName("SortOrder")
    private int sortOrder;

    public String getFieldLabel() {
        return fieldLabel;
    }

    public void setFieldLabel(String fieldLabel) {
        this.fieldLabel = fieldLabel;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getHeaderTitle() {
        return headerTitle;
    }

    public void setHeaderTitle(String headerTitle) {
        this.headerTitle = headerTitle;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

}
