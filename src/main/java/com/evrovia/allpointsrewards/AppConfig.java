/*
 * Provides one shared, static default WalletConfig whose three MobilePayFeatures entries are each
 * built with both flags false.
 */
package com.evrovia.allpointsrewards;

import com.evrovia.allpointsrewards.core.config.MobilePayFeatures;
import com.evrovia.allpointsrewards.core.config.WalletConfig;

public final class AppConfig {
    public static final WalletConfig defaultConfig = new WalletConfig(
            new MobilePayFeatures(false, false),
            new MobilePayFeatures(false, false),
            new MobilePayFeatures(false, false)
    );
}
