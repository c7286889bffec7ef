/*
 * Maps a parsed DealClaimability to the Single held in its oniErrorSingle property, used in
 * flatMap after parsing in checkDeviceWithinStoreRadius.
 */
package com.evrovia.allpointsrewards.view.launcher

import com.evrovia.allpointsrewards.model.DealClaimability
import com.evrovia.allpointsrewards.model.oniErrorSingle
import io.reactivex.Single
import io.reactivex.functions.Function

/**
 * Mapper to handle response error in Deal claimability
 */
internal class ErrorCheckMapper: Function<DealClaimability, Single<DealClaimability>> {

  override fun apply(claimability: DealClaimability): Single<DealClaimability> = claimability.oniErrorSingle


  companion object {
    val instance = ErrorCheckMapper()
  }

}
