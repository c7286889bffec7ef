/*
 * Shows one barcode card as a pager page. newInstance stores the card under the "barcodeCard"
 * argument key, and onCreate reads it back. onViewCreated fills in the title and message, reveals
 * the readable text when there is some, and starts a background bitmap task. QR cards are drawn
 * into the 2D image view by GenerateQRBitmap. Every other kind is drawn into the 1D image view by
 * BarcodeBitmapTask, which is also given the kind.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.pager

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.evrovia.allpointsrewards.CustomFontTextView
import com.evrovia.allpointsrewards.model.GenerateQRBitmap
import com.evrovia.allpointsrewards.view.catalogRewardDetail.util.BarcodeBitmapTask
import com.evrovia.allpointsrewards.view.catalogRewardDetail.util.BarcodeType
import com.evrovia.riiser.R

class BarcodeCardFragment : Fragment() {

    private var barcodeCard: BarcodeCard? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the arguments lack the card, barcodeCard stays null and onViewCreated leaves the
        // inflated layout untouched.
        barcodeCard = arguments?.getParcelable("barcodeCard")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_mobile_pay_pager_barcode, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        barcodeCard?.apply {
            view.findViewById<CustomFontTextView>(R.id.title).text = title
            view.findViewById<CustomFontTextView>(R.id.message).text = message
            // The readable-text view is switched to VISIBLE only when the text is non-null;
            // otherwise its visibility stays as the layout sets it.
            humanReadableBarcode?.let {
                view.findViewById<CustomFontTextView>(R.id.humanReadableBarcode).visibility = View.VISIBLE
                view.findViewById<CustomFontTextView>(R.id.humanReadableBarcode).text = humanReadableBarcode
            }

            // Each branch reveals only its own image view, so exactly one of barcode2d or
            // barcode1d is made visible.
            when(barcodeType) {
                BarcodeType.QR -> {
                    view.findViewById<ImageView>(R.id.barcode2d).visibility = View.VISIBLE
                    // 0xFF000000 is opaque black in ARGB; toInt is needed because the literal is a
                    // Long in Kotlin.
                    GenerateQRBitmap(view.findViewById(R.id.barcode2d), 0xFF000000.toInt(), this.barcode).execute();
                }
                else -> {
                    view.findViewById<ImageView>(R.id.barcode1d).visibility = View.VISIBLE
                    BarcodeBitmapTask(
                            view.findViewById(R.id.barcode1d),
                            0xFF000000.toInt(),
                            barcodeType,
                            this.barcode)
                            .execute()
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun newInstance(deal: BarcodeCard): BarcodeCardFragment {
            val barcodeCardFragment = BarcodeCardFragment()

            val bundle = Bundle()
            // The key must match the one read in onCreate.
            bundle.putParcelable("barcodeCard", deal)

            barcodeCardFragment.arguments = bundle

            return barcodeCardFragment
        }
    }
}
