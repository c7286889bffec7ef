/*
 * Alert setting whose title and description are fixed; only status can change.
 */
package com.evrovia.allpointsrewards.model

class AlertSettings(val description: String, var status: Boolean, val title: String)
