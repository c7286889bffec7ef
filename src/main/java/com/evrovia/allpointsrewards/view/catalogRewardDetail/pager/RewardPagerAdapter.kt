/*
 * Supplies ViewPager pages for a reward's media array, with one page per entry. instantiateItem
 * inflates the page, adds it to the container itself and returns that same view as the page key.
 * isViewFromObject compares the key to the view by equality, and destroyItem removes it from the
 * container.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail.pager

import android.content.Context
import android.content.Intent
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.evrovia.allpointsrewards.model.CatalogRewardMedia
import com.evrovia.allpointsrewards.view.launcher.PlayerViewDemoActivity
import com.evrovia.allpointsrewards.view.withHttpScheme
import com.evrovia.riiser.R
import com.squareup.picasso.Picasso

class RewardPagerAdapter(private val context: Context, private val media: Array<CatalogRewardMedia>) : PagerAdapter() {
  override fun instantiateItem(collection: ViewGroup, position: Int): Any {
    val layout = LayoutInflater.from(context).inflate(R.layout.fragment_reward_image, collection, false)
    collection.addView(layout)

    val mediaItem = media[position]
    // Video entries show a play button and use a preview image built from the remote key. Image
    // entries use the URL after withHttpScheme. Any other type gets an empty string, so no image
    // loads.
    val imageUrl = when (mediaItem.type) {
      "video" -> {
        val playButton: View = layout.findViewById(R.id.playButton)
        playButton.visibility = View.VISIBLE
        playButton.setOnClickListener {
          val videoIntent = Intent(context, PlayerViewDemoActivity::class.java)
          // The player activity receives the remote key, not a full URL, under the VideoUrl extra.
          videoIntent.putExtra("VideoUrl", mediaItem.remoteKey)
          context.startActivity(videoIntent)
        }
        String.format(context.getString(R.string.youtube_preview_image), mediaItem.remoteKey)
      }
      "image" -> {
        withHttpScheme(mediaItem.url)
      }
      else -> {
        ""
      }
    }
    if (!imageUrl.isNullOrEmpty()) {
      Picasso.get().load(imageUrl).into(layout.findViewById<ImageView>(R.id.reward_image))
    }
    return layout
  }

  override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
    collection.removeView(view as View)
  }

  override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj

  override fun getCount(): Int = media.size
}
