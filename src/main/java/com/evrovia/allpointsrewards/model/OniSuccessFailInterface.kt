package com.evrovia.allpointsrewards.model

/**
 * A service reply with the error fields and a Success flag ("true"/"false") with its Message.
 */
interface OniSuccessFailInterface {
    val ErrorCode: String?
    val ErrorMessage: String?
    val Success: String?
    val Message: String?
}
