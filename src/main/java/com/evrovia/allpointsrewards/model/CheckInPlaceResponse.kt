/*
 * Server reply to a place check-in, with every field nullable, so callers must handle absent
 * values. ErrorCode and ErrorMessage override OniErrorInterface members, so code typed on that
 * interface can read them.
 */
package com.evrovia.allpointsrewards.model

data class CheckInPlaceResponse(
    val CheckInMessage: String?,
    val SecondsToNextCheckIn: Int?,
    val RewardPoints: Int?,
    override val ErrorCode: String?,
    override val ErrorMessage: String?,
    val InfoId: String?,
    val LeftButtonText: String?,
    val MessageHeader: String?,
    val RightButtonText: String?,
    val PlaceId: String?,
    val RedirectionScreen: Int?,
    val PlaceName: String?,
    val RewardInfo: CheckinRewardInfo?,
    val EarnedRewards: MutableList<EarnedRewards>?,
    val ProgramRetailerName: String?
) : OniErrorInterface
