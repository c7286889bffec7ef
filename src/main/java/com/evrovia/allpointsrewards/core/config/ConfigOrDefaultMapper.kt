package com.evrovia.allpointsrewards.core.config

import com.evrovia.allpointsrewards.BuildConfig
import com.evrovia.allpointsrewards.functional.option.Option
import com.evrovia.allpointsrewards.functional.option.getOrNull
import io.reactivex.functions.Function

/**
 * An absent config is replaced by the BuildConfig supported-POS default, so downstream always
 * receives a WalletConfig.
 */
internal object ConfigOrDefaultMapper : Function<Option<WalletConfig>, WalletConfig> {
    override fun apply(it: Option<WalletConfig>): WalletConfig =
        it.getOrNull() ?: BuildConfig.FEATURE_MOBILE_PAY_SUPPORTED_POS_CONFIG
}
