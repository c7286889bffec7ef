package com.evrovia.allpointsrewards.core.config

import com.evrovia.allpointsrewards.AppConfig
import com.evrovia.allpointsrewards.functional.option.Option
import com.evrovia.allpointsrewards.functional.option.getOrNull
import io.reactivex.functions.Function

/**
 * An absent config is replaced by the AppConfig supported-POS default, so downstream always
 * receives a WalletConfig.
 */
internal object ConfigOrDefaultMapper : Function<Option<WalletConfig>, WalletConfig> {
    override fun apply(it: Option<WalletConfig>): WalletConfig =
        it.getOrNull() ?: AppConfig.defaultConfig
}
