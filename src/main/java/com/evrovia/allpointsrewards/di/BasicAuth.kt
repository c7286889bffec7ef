/*
 * Builds an HTTP Basic Authorization header value; ("user", "pw") encodes "user:pw" and returns
 * "Basic dXNlcjpwdw==".
 */
package com.evrovia.allpointsrewards.di

import android.util.Base64

fun buildAuthHeader(username: String?, password: String?): String {
    // A null credential becomes empty, so (null, null) encodes just ":".
    val user = username?.trim().orEmpty()
    val pass = password?.trim().orEmpty()
    val userPass = "$user:$pass"

    // NO_WRAP keeps line breaks out of the header value.
    val base64 = Base64.encodeToString(userPass.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    return "Basic $base64"
}
