/*
 * Encodes value on AsyncTask's background thread and shows the result on the UI thread. When any
 * step fails, doInBackground logs the error and returns null, and onPostExecute then leaves the
 * ImageView as it was. The task keeps a reference to the view until it finishes.
 */
package com.evrovia.allpointsrewards.model

import android.graphics.Bitmap
import android.graphics.Color
import android.os.AsyncTask
import android.widget.ImageView
import com.evrovia.allpointsrewards.view.logException
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter

/**
 * Draws value as a QR code into imageView, set modules in color and the rest transparent.
 */
class GenerateQRBitmap(
    private val imageView: ImageView,
    private val color: Int,
    private val value: String,
    private val size: Int = 400
) : AsyncTask<Unit, Unit, Bitmap>() {

    override fun doInBackground(vararg params: Unit?): Bitmap? = try {
        // size is the requested width and height in pixels.
        val matrix = MultiFormatWriter().encode(value, BarcodeFormat.QR_CODE, size, size)
        // The bitmap follows the matrix's own width and height, which may exceed size.
        Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888).apply {
            for (y in 0 until matrix.height) for (x in 0 until matrix.width)
                setPixel(x, y, if (matrix.get(x, y)) color else Color.TRANSPARENT)
        }
    } catch (ex: Throwable) {
        logException(ex)
        null
    }

    override fun onPostExecute(result: Bitmap?) {
        result?.let { imageView.setImageBitmap(it) }
    }
}
