/*
 * A mobile pay version read from config; Default (0) covers missing or unknown values.
 */
package com.evrovia.allpointsrewards.core.config

enum class MobilePayVersion(val value: Int) {
    V1(1),
    V2(2),
    Default(0)
}
