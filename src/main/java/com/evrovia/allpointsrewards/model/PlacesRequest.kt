/*
 * Mutable request parameters layered on CommonRequestParameters, each nullable and starting as
 * null until a caller assigns it.
 */
package com.evrovia.allpointsrewards.model

class PlacesRequest : CommonRequestParameters() {
    var responseClassName: String? = null
    var requestUrl: String? = null
    var SearchKeyWord: String? = null
    var DealId: String? = null
    var CategoryId: String? = null
    var SubCategory: String? = null
    var GPSAccuracyInFeet: String? = null
    var IsFavorite: String? = null
    var PartnerRetailerName: String? = null
    var Rating: String? = null
    var GooglePlaceId: String? = null
    var GooglePlaceReferenceId: String? = null
    var PlaceId: String? = null
    var RewardId:String?=null
    var ProductId:String?=null
    /**
     * The only parameter that is not a single string, it holds a list of strings and is also null
     * by default.
     */
    var PlaceList:List<String>?=null
}
