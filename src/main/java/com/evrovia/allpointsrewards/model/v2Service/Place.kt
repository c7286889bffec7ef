/*
 * A place returned by the nearby places call, known only by its id.
 */
package com.evrovia.allpointsrewards.model.v2Service

data class Place(val id: Int)
