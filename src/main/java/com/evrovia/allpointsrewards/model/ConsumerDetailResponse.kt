/*
 * Extends ConsumerRequest with a Guid and error fields, each null until set.
 */
package com.evrovia.allpointsrewards.model

class ConsumerDetailResponse : ConsumerRequest() {
    var Guid: String? = null
    var ErrorCode: String? = null
    var ErrorMessage: String? = null
}
