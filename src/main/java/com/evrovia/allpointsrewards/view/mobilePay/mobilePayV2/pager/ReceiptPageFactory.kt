package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.pager

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evrovia.riiser.R

/**
 * Builds the page of a MessageToken: its title and message with the token shown as readable text.
 */
object ReceiptPageFactory {
    fun create(card: MessageToken): Fragment = MessageTokenFragment().apply {
        arguments = Bundle().apply { putParcelable("messageToken", card) }
    }
}

/**
 * Uses the barcode page's layout with no barcode image: the token is typed in at the pump.
 */
class MessageTokenFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_mobile_pay_pager_barcode, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.getParcelable<MessageToken>("messageToken")?.run {
            view.findViewById<TextView>(R.id.title).text = title
            view.findViewById<TextView>(R.id.message).text = message
            view.findViewById<TextView>(R.id.humanReadableBarcode).apply {
                visibility = View.VISIBLE
                text = token
            }
        }
    }
}
