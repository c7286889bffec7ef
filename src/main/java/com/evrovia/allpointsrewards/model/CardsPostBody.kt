package com.evrovia.allpointsrewards.model

/**
 * Body of a card link request; the field names are the JSON keys.
 */
data class CardsPostBody(val cardNumber: String, val cardType: String?, val retailer: String?)
