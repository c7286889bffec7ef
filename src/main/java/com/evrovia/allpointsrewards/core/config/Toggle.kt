/*
 * A feature toggle state; config parsing only ever produces On or Off, while Default carries value
 * 2.
 */
package com.evrovia.allpointsrewards.core.config

enum class Toggle(val value: Int) {
    On(1),
    Off(0),
    Default(2)
}
