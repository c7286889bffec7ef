package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

/**
 * Throwable carrying a message and an optional [MessageAction].
 */
class ZiplineMessage(message: String, val errorCode: MessageAction?) : Throwable(message) {
    /**
     * The constructor only accepts a non-null message, so this non-null assertion never fails.
     */
    override val message: String
        get() = super.message!!
}
