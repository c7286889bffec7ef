/*
 * Response data whose only field is Error.
 */
package com.evrovia.allpointsrewards.model

data class ActivateStorePumpResponse(val Error: Error)
