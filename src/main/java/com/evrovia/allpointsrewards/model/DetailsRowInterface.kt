package com.evrovia.allpointsrewards.model

import android.app.Activity
import android.net.Uri

import com.evrovia.allpointsrewards.view.launcher.WebViewAdapter
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.riiser.R

interface DetailsRowInterface {
    val moreInfo: String?
    val finePrint: String?

    fun detailsListItem(activity: Activity): List<WebViewAdapter> {
        // Fine print, when given, follows moreInfo under its heading; else moreInfo alone. The
        // style line is left out when the style string is empty.
        val style = activity.getString(R.string.HTMLStyle)

        // Build the details
        val content = moreInfo?.nullIfBlank?.takeIf { finePrint.isNullOrBlank() }?.let {
            buildString {
                append(if (style.isNotEmpty()) "$style\n" else "")
                append(Uri.encode(it))
            }
        } ?: finePrint?.nullIfBlank?.let {
            """$style
                   ${Uri.encode(moreInfo.orEmpty())}
                   <b><u><font color="#800000">Fine Print</font></u></b>
                   ${Uri.encode(it)}""".trimIndent()
        }

        // With no content the list is empty, so no row is shown.
        return content?.let { listOf(WebViewAdapter(activity, it)) } ?: emptyList()
    }
}
