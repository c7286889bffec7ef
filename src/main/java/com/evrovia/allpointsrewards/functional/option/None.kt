/*
 * Empty Option case; as an object it is one shared instance usable as any Option type.
 */
package com.evrovia.allpointsrewards.functional.option

object None : Option<Nothing>() {
    override fun toString() = "None"
}
