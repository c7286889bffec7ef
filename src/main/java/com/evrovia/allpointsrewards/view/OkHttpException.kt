package com.evrovia.allpointsrewards.view

import okhttp3.aa

/**
 * Keeps the response so a catch block can still read it.
 */
data class OkHttpException(val response: aa) : Exception(response.e())
