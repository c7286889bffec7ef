/*
 * Builds the tappable action rows of a catalog reward detail screen and formats timestamps for
 * display. The four public builders each hand off to one private builder. Each builder returns a
 * ListItem with an icon, a title and sometimes a detail line. Its click lambda starts another
 * screen only when the row is tapped, so building a row never navigates by itself. formatDate
 * reads a UTC timestamp and renders it in the device's default locale and time zone, returning
 * null when input is null or anything fails.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail

import android.content.Context
import android.content.Intent
import android.support.v4.app.FragmentActivity

import com.evrovia.allpointsrewards.model.CatalogRewardsLink
import com.evrovia.allpointsrewards.model.CatalogRewardsResponse
import com.evrovia.allpointsrewards.view.catalogRewardDetail.list.ListItem
import com.evrovia.allpointsrewards.view.feedback.Feedback
import com.evrovia.allpointsrewards.view.launcher.PlacesListScreen
import com.evrovia.allpointsrewards.view.legalInfoActivity.LegalInfoActivity
import com.evrovia.allpointsrewards.view.registrationScreen.createRegisterIntent
import com.evrovia.allpointsrewards.view.webViewActivity.WebViewActivity
import com.evrovia.allpointsrewards.view.localizeDistanceUnits
import com.evrovia.allpointsrewards.view.logException
import com.evrovia.riiser.R

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

fun buildContextActions(context: Context,
                        response: CatalogRewardsResponse): ListItem = buildPlacesAction(context, response)
fun buildLinkActions(host: FragmentActivity, link: CatalogRewardsLink): ListItem = buildLinkActionItem(host, link)
fun buildResponseActions(host: FragmentActivity, response: CatalogRewardsResponse): ListItem = buildFeedbackAction(host, response)
fun buildDefaultActions(context: Context, response: CatalogRewardsResponse): ListItem = buildDetailsAction(context, response)

private fun buildLinkActionItem(host: FragmentActivity, link: CatalogRewardsLink): ListItem {

    // Any link type other than the two known ones gets the same icon as "language_blue".
    val linkIcon = when (link.type) {
        "language_blue" -> R.drawable.ic_language_blue_24dp
        "info_outline_blue" -> R.drawable.ic_info_outline_blue_24dp
        else -> R.drawable.ic_language_blue_24dp
    }

    // The link opens only when the item is tapped. A missing label falls back to the
    // generic link string for the screen title.
    val action = {
        WebViewActivity.start(
            activity = host,
            webUrl = link.url ?: "",
            title = link.label ?: host.getString(R.string.link)
        )
    }

    // The row title falls back to an empty string, while the web screen title above falls back to
    // the generic link string.
    return ListItem(imageResource = linkIcon, title = link.label ?: "",  clickListener = action)

}

private fun buildFeedbackAction(host: FragmentActivity, response: CatalogRewardsResponse): ListItem {

    // A missing id is sent as 0 and a missing title as an empty string.
    val onClick = {
        val id = response.id?.toInt() ?: 0
        val title = response.title ?: ""

        host.startActivity(
            host.createRegisterIntent(
                Feedback.Reward.newIntent(host, id, title))
        )
        host.overridePendingTransition(R.anim.check_in_enter, R.anim.fade_out)
    }

    return ListItem(
        imageResource = R.drawable.ic_chat_bubble_blue_24dp,
        clickListener = onClick,
        title = host.getString(R.string.feedback))

}

private fun buildPlacesAction(context: Context, response: CatalogRewardsResponse): ListItem {
    val placesDetail = {
        context.startActivity(Intent(context, PlacesListScreen::class.java)
            .putExtra("dealId", response.id?.toInt()?.toString())
            .putExtra("isFromPlaceDetail", false)
            .putExtra("headerValue", response.title)
            .putExtra("navigatedFromRewardScreen", true)
            .putExtra("placeList", arrayListOf("1")))
    }

    val title = context.getString(R.string.participating_places)

    val closestPlaceDistance = response.closestPlaceDistanceInMiles ?: 0.0
    // Worked example: 12.4 miles picks the far format and 3.2 miles the near one; a missing
    // distance counts as 0.0 and so uses the near format.
    val distanceFormat =
        if (closestPlaceDistance >= 10.0) R.string.far_distance_format_f else R.string.distance_format_f
    val distanceText = context.getString(distanceFormat)
    val subLabel = distanceText.format(closestPlaceDistance).localizeDistanceUnits(context)

    return ListItem(
        imageResource = R.drawable.ic_room_blue_24dp,
        clickListener = placesDetail,
        title = title,
        detail = subLabel)

}

private fun buildDetailsAction(context: Context, response: CatalogRewardsResponse): ListItem {
    val action = { LegalInfoActivity.start(context, response.id.toString()) }

    return ListItem(
        imageResource = R.drawable.ic_info_outline_blue_24dp,
        clickListener = action,
        title = context.getString(R.string.details))
}

fun formatDate(dateString: String?, format: String): String? {
    return try {
        if (dateString != null) {
            val locale = Locale.getDefault()
            val tz = TimeZone.getDefault()
            val formatter = SimpleDateFormat(format, locale)
            formatter.timeZone = tz

            // The Z is quoted, so it is matched as a literal letter rather than read as an offset;
            // the UTC zone below supplies the offset instead.
            val inputFormat = SimpleDateFormat("yyyy'-'MM'-'dd HH':'mm':'ss'Z'", Locale.US)
            inputFormat.timeZone = TimeZone.getTimeZone("UTC")

            formatter.format(inputFormat.parse(dateString))
        } else {
            null
        }
    } catch (e: Throwable) {
        // Catching Throwable also covers an invalid output pattern, which throws from the
        // SimpleDateFormat constructor, not only parse errors; either way the caller gets null,
        // just as for null input.
        logException(e)
        null
    }
}
