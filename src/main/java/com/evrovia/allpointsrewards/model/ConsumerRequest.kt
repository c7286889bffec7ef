/*
 * Holds one mutable set of consumer fields, all nullable and all null until set, which every
 * ConsumerService call takes as its request body. It covers address, contact, login, password
 * change, alert and restricted-content data, and inherits shared parameters from
 * CommonRequestParameters. Callers fill only the fields a given call needs.
 */
package com.evrovia.allpointsrewards.model

/**
 * Being open, this class can be extended by other request types.
 */
open class ConsumerRequest : CommonRequestParameters() {

    var AddressLine1: String? = null
    var AddressLine2: String? = null
    var AlertType: String? = null
    var BirthDate: String? = null
    var CellNumber: String? = null
    var City: String? = null
    var Country: String? = null
    var DeviceToken: String? = null
    var EmailId: String? = null
    var FirstName: String? = null
    var LastName: String? = null
    var LoyaltyRFId: String? = null
    var NewPassword: String? = null
    var OldPassword: String? = null
    var Password: String? = null
    var Phone: String? = null
    var PostalCode: String? = null
    var RetailerId: String? = null
    var Sex: String? = null
    var State: String? = null
    var URL: String? = null
    var AlertTypeList: ArrayList<AlertTypeList>? = null

    var RestrictedContents: RestrictedCategoryResponse? = null

    /**
     * Builds one "Name=value" line per field, with null printed as "null"; inherited fields from
     * CommonRequestParameters are not listed.
     */
    override fun toString() = ("AddressLine1=" + AddressLine1 + "\n" +
            "           AddressLine2=" + AddressLine2 + "\n" +
            "           AlertType=" + AlertType + "\n" +
            "           BirthDate=" + BirthDate + "\n" +
            "           CellNumber=" + CellNumber + "\n" +
            "           City=" + City + "\n" +
            "           Country=" + Country + "\n" +
            "           EmailId=" + EmailId + "\n" +
            "           FirstName=" + FirstName + "\n" +
            "           LastName=" + LastName + "\n" +
            "           Password=" + Password + "\n" +
            "           LoyaltyRFId=" + LoyaltyRFId + "\n" +
            "           Phone=" + Phone + "\n" +
            "           PostalCode=" + PostalCode + "\n" +
            "           Sex=" + Sex + "\n" +
            "           State=" + State + "\n" +
            "           URL=" + URL + "\n" +
            "           AlertTypeList=" + AlertTypeList + "\n" +
            "           RestrictedContents=" + RestrictedContents + "\n" +
            "           NewPassword=" + NewPassword + "\n" +
            "           OldPassword=" + OldPassword + "\n" +
            "           DeviceToken=" + DeviceToken + "\n" +
            "           DeviceToken=" + DeviceToken).trimIndent()
}
