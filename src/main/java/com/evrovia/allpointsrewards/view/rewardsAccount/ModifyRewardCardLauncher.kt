/*
 * Opens ModifyRewardCardActivity with the card in the "CARD_DATA" extra, either from any Context
 * or from an Activity under ModifyRewardCardActivity.requestCode so that a result comes back; the
 * cast picks putExtra's Parcelable overload.
 */
package com.evrovia.allpointsrewards.view.rewardsAccount

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import com.evrovia.allpointsrewards.model.CardData

fun Context.launchModifyCard(card: CardData) =
        startActivity(Intent(this, ModifyRewardCardActivity::class.java).putExtra(
                "CARD_DATA", card as Parcelable
        ))

fun Activity.launchModifyCardForResult(card: CardData) =
        startActivityForResult(Intent(this, ModifyRewardCardActivity::class.java).putExtra(
                "CARD_DATA", card as Parcelable
        ), ModifyRewardCardActivity.requestCode)
