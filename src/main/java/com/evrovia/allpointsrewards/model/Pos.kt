/*
 * Enum of POS kinds keyed by integer code; byType looks one up, returning null when no code
 * matches.
 */
package com.evrovia.allpointsrewards.model

enum class Pos(val value: Int) {
    RLM(5),
    MRD(6),
    COMMANDER(2);

    companion object {
        private val map = values().associateBy(Pos::value)
        fun byType(type: Int): Pos? = map[type]
    }
}
