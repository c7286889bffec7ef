/*
 * Plain data holder for a prediction's description, identifiers, terms, types and matched
 * substrings, every field nullable.
 */
package com.evrovia.allpointsrewards.model

data class Prediction(
    val description: String?,
    val id: String?,
    val reference: String?,
    val terms: List<Terms>?,
    val types: List<String>?,
    val matched_substrings: List<MatchedSubstrings>?
)
