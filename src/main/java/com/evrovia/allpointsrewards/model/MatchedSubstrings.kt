/*
 * Plain data holder for an offset and a length, both nullable.
 */
package com.evrovia.allpointsrewards.model

data class MatchedSubstrings(val offset: Int?, val length: Int?)
