/*
 * Holds the result of creating a consumer: the four overridden status properties satisfy
 * OniSuccessFailInterface and the rest describe the new consumer. All are mutable, and only
 * ShowRewardIdScreen is non-nullable.
 */
package com.evrovia.allpointsrewards.model

data class CreateConsumerResponse(
    override var ErrorCode: String?,
    override var ErrorMessage: String?,
    override var Success: String?,
    override var Message: String?,
    var ConsumerId: String?,
    var EmailId: String?,
    var FirstName: String?,
    var LastName: String?,
    var LoginId: String?,
    var StatusTypeId: String?,
    var Role: String?,
    var Guid: String?,
    var DateOfBirth: String?,
    var ShowRewardIdScreen: Boolean
) : OniSuccessFailInterface {
}
