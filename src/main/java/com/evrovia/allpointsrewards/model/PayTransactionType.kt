/*
 * Two payment modes, each with display text; byType matches exact constant names, so "pump"
 * returns null.
 */
package com.evrovia.allpointsrewards.model

enum class PayTransactionType(val text: String) {
    PUMP("Pay At Pump"),
    STORE("Pay In Store");

    companion object {
        fun byType(type: String?): PayTransactionType? {
            return values().firstOrNull { it.name == type }
        }
    }
}
