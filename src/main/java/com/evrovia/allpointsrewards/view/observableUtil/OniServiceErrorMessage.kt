/*
 * Throwable carrying a service error message plus an optional detail.
 */
package com.evrovia.allpointsrewards.view.observableUtil

class OniServiceErrorMessage(message: String?, val detail: String? = null)
    : Throwable(message)
