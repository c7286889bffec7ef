/*
 * A rewards account mode read from config; Default (0) covers a missing or unknown state.
 */
package com.evrovia.allpointsrewards.core.config

enum class RewardsAccount(val value: Int) {
    Card(3),
    Tag(2),
    Disabled(1),
    Default(0)
}
