/*
 * Picks the first WalletConfig in a list, giving an empty Option when the list is empty.
 */
package com.evrovia.allpointsrewards.core.config

import com.evrovia.allpointsrewards.functional.option.Option
import com.evrovia.allpointsrewards.functional.option.toOption
import io.reactivex.functions.Function

internal object FirstConfigMapper : Function<List<WalletConfig>, Option<WalletConfig>> {
    override fun apply(it: List<WalletConfig>) = it.firstOrNull().toOption()
}
