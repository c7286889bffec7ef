/*
 * Lets fetchDealsByCategory pass DealsByCategoryResponse.oniErrorSingle to flatMap as a method
 * reference.
 */
package com.evrovia.allpointsrewards.view.launcher

import com.evrovia.allpointsrewards.model.DealsByCategoryResponse
import com.evrovia.allpointsrewards.model.oniErrorSingle

object OniErrorMapper {
  fun toOniErrorSingle(request: DealsByCategoryResponse) =
    request.oniErrorSingle
}
