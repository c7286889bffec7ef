/*
 * Holds a nullable status string and a nullable list of Prediction entries.
 */
package com.evrovia.allpointsrewards.model

data class PlaceAutocompleteData(
    val status: String?,
    val predictions: List<Prediction>?
)
