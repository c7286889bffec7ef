/*
 * Turns a JSON response string into a DealClaimability through the shared Gson instance, as a
 * reusable RxJava mapping function.
 */
package com.evrovia.allpointsrewards.view.launcher

import com.evrovia.allpointsrewards.model.DealClaimability
import com.evrovia.allpointsrewards.view.gsonInstance
import io.reactivex.functions.Function

/**
 * Parses a deal claimability response from its JSON text
 */
internal class DealClaimabilityParser: Function<String, DealClaimability> {

  companion object {
    /**
     * Shared stateless instance passed to map in checkDeviceWithinStoreRadius.
     */
    val instance = DealClaimabilityParser()
  }


  override fun apply(json: String): DealClaimability = gsonInstance.fromJson(json, DealClaimability::class.java)
}
