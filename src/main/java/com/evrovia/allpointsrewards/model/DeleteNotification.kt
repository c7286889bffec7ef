/*
 * Holds the server's reply to a delete-notification request, with the error fields that
 * OniErrorInterface requires.
 */
package com.evrovia.allpointsrewards.model

data class DeleteNotification (val Message: String?,
                                      override val ErrorMessage: String?,
                                      override val ErrorCode: String?,
                                      val Success: String?):OniErrorInterface
