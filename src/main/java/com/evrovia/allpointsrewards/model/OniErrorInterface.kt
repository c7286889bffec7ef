package com.evrovia.allpointsrewards.model

/**
 * A service reply carrying the backend's error fields; getOniErrorSingle turns a set error into a
 * failed Single.
 */
interface OniErrorInterface {
    val ErrorCode: String?
    val ErrorMessage: String?
}
