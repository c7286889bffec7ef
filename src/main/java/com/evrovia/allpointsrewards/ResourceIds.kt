/*
 * Collects view ids from the generated R class of the com.evrovia.riiser package into one object,
 * so screens read ids through ResourceIds.ViewIds rather than R.id directly. Each property is a
 * plain Int that is filled in when ViewIds is first used.
 */
package com.evrovia.allpointsrewards

import com.evrovia.riiser.R

/**
 * View ids that screens look up through one place.
 */
object ResourceIds {
    /**
     * The property names copy the layout ids exactly, snake_case and camelCase alike, so renaming
     * an id in a layout breaks the compile here until the matching line changes too.
     */
    object ViewIds {
        val addTagButton = R.id.addTagButton
        val barcode1d = R.id.barcode1d
        val barcode2d = R.id.barcode2d
        val bigHeart = R.id.bigHeart
        val cardImage = R.id.cardImage
        val cashierInstructions = R.id.cashierInstructions
        val change_password_button = R.id.change_password_button
        val coordinator_layout = R.id.coordinator_layout
        val dealDescription = R.id.dealDescription
        val dealImage = R.id.dealImage
        val dealTitle = R.id.dealTitle
        val finePrint = R.id.finePrint
        val finePrintHeader = R.id.finePrintHeader
        val heart = R.id.heart
        val humanReadableBarcode = R.id.humanReadableBarcode
        val input_current_password = R.id.input_current_password
        val input_layout_current_password = R.id.input_layout_current_password
        val input_layout_new_password = R.id.input_layout_new_password
        val input_new_password = R.id.input_new_password
        val loadingSettings = R.id.loadingSettings
        val message = R.id.message
        val moreInfo = R.id.moreInfo
        val moreInfoHeader = R.id.moreInfoHeader
        val pumpNumber = R.id.pumpNumber
        val recyclerView = R.id.recyclerView
        val serverTime = R.id.serverTime
        val settings = R.id.settings
        val skip = R.id.skip
        val timer = R.id.timer
        val title = R.id.title
        val toolbar = R.id.toolbar
        val toolbar_progress_bar = R.id.toolbar_progress_bar
        val web_view = R.id.web_view
    }
}
