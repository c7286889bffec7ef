package com.evrovia.allpointsrewards.model;

/**
 * One row of the share dialog: the network's label and icon.
 */
public class ShareItItem {
    private String shareOnText;
    private int resId;

    public String getShareOnText() {
        return shareOnText;
    }

    public void setShareOnText(String shareOnText) {
        this.shareOnText = shareOnText;
    }

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }
}
