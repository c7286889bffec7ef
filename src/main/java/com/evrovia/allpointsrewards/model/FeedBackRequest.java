/*
 * Request body for submitting a feedback form. It adds a form type, two entity id fields and a
 * list of question answers to the shared CommonRequestParameters fields. Gson writes everything
 * into one JSON object.
 */
package com.evrovia.allpointsrewards.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FeedBackRequest extends CommonRequestParameters {

    @SerializedName("FeedbackFormType")
    private String feedbackFormType;
    @SerializedName("EntityId")
    private String entityId;
    /**
     * EntityId and Entity_Id are distinct JSON keys backed by separate fields, so setting one does
     * not set the other.
     */
    @SerializedName("Entity_Id")
    private String entity_Id;
    /**
     * Gson writes the list as a JSON array of FeedbackQuestionAnswer objects. A default Gson
     * instance omits the key while the list is null.
     */
    @SerializedName("FeedbackQuestionAnswers")
    private ArrayList<FeedbackQuestionAnswer> feedBackFormEntities;

    public String getResponseClassName() {
        return responseClassName;
    }

    public void setResponseClassName(String responseClassName) {
        this.responseClassName = responseClassName;
    }

    private String responseClassName;

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    private String requestUrl;

    public String getFeedbackFormType() {
        return feedbackFormType;
    }

    public void setFeedbackFormType(String feedbackFormType) {
        this.feedbackFormType = feedbackFormType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntity_Id() {
        return entity_Id;
    }

    public void setEntity_Id(String entity_Id) {
        this.entity_Id = entity_Id;
    }

    public ArrayList<FeedbackQuestionAnswer> getFeedBackFormEntities() {
        return feedBackFormEntities;
    }

    public void setFeedBackFormEntities(ArrayList<FeedbackQuestionAnswer> feedBackFormEntities) {
        this.feedBackFormEntities = feedBackFormEntities;
    }
}
