/*
 * An option in a selection list. Two entries are equal only when both position and text match, and
 * hashCode combines the same two fields.
 */
package com.evrovia.allpointsrewards.view.settingsScreen

class SettingsEntry(val position: Int, val text: String) {
    fun getIndex(): Int {
        return position
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SettingsEntry) return false

        if (position != other.position) return false
        if (text != other.text) return false

        return true
    }

    override fun hashCode(): Int {
        var result = position
        // For example, position 2 with a text hash of 5 gives 31 * 2 + 5 = 67.
        result = 31 * result + text.hashCode()
        return result
    }

    override fun toString(): String {
        return "Entry(position=$position, text=$text)"
    }

}
