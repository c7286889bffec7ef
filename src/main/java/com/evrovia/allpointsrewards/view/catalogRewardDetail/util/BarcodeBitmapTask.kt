/*
 * Draws a barcode off the main thread and shows it in an ImageView. The background step encodes
 * the value into a matrix of the given width and one row, colors the set modules and leaves the
 * others transparent. onPostExecute then sets the bitmap, or runs the optional failure callback
 * when rendering threw.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail.util

import android.graphics.Bitmap
import android.graphics.Color
import android.os.AsyncTask
import android.widget.ImageView

import com.google.zxing.MultiFormatWriter
import com.evrovia.allpointsrewards.view.logException

class BarcodeBitmapTask(
  private val imageView: ImageView,
  private val color: Int,
  private val barcodeType: BarcodeType,
  private val barcodeValue: String,
  private val width: Int = 400,
  private val onFailure: (() -> Unit)? = null
) : AsyncTask<Unit, Unit, Bitmap>() {

  override fun doInBackground(vararg params: Unit?): Bitmap? = renderBarcode(*params)

  override fun onPostExecute(result: Bitmap?) = displayBitmap(result)

  // Renders the barcode as a bitmap that is one pixel high.
  protected fun renderBarcode(vararg barcodeData: Unit?): Bitmap? = try {
    val writer = MultiFormatWriter()
    val bitMatrix = writer.encode(barcodeValue, barcodeType.format, width, 1)
    val bitmap = Bitmap.createBitmap(width, 1, Bitmap.Config.ARGB_8888)
    for (x in 0 until width) {
      val pixel = if (bitMatrix.get(x, 0)) color else Color.TRANSPARENT
      bitmap.setPixel(x, 0, pixel)
    }
    bitmap
  } catch (ex: Throwable) {
    logException(ex)
    null
  }

  protected fun displayBitmap(bitmap: Bitmap?) {
    bitmap?.let {
      imageView.setImageBitmap(it)
      // Turning off bitmap filtering keeps module edges sharp when the one-pixel strip is scaled
      // to the view's size.
      imageView.drawable.setFilterBitmap(false)
    } ?: onFailure?.invoke()
  }
}
