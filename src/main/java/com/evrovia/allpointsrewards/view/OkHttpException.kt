/*
 * Exception that carries an OkHttp response and uses its status message as the exception message.
 */
package com.evrovia.allpointsrewards.view

import okhttp3.Response

data class OkHttpException(val response: Response) : Exception(response.message())
