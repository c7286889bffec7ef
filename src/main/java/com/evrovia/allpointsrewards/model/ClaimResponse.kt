/*
 * Holds the result of a claim request with every field nullable, and exposes ErrorCode and
 * ErrorMessage through OniErrorInterface.
 */
package com.evrovia.allpointsrewards.model

/**
 * Field names are capitalised as they stand, so any serializer that maps by property name must use
 * these exact names.
 */
data class ClaimResponse(val BarcodeImageURL: String?, val ClaimedId: String?,
                         val ClaimedInstructionText: String?, val CountdownInSeconds: Int?,
                         val Description: String?, val Issued: String?, val Name: String?,
                         val PLUText: String?, val ReturnCode: Int?, val Message: String?,
                         override val ErrorCode: String?, override val ErrorMessage: String?,
                         val BarcodeDetailText: String?, val PlaceId: Int?,
                         val PlaceName: String?) : OniErrorInterface
