/*
 * Entry screen of mobile pay that forwards its three button taps, and each resume, to the host
 * activity through WelcomeListener.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evrovia.riiser.R
import kotlinx.android.synthetic.main.fragment_mobile_pay_welcome.*

class WelcomeFragment : Fragment() {

    lateinit var callback: WelcomeListener

    companion object {
        fun newInstance(): WelcomeFragment = WelcomeFragment()
    }

    // The host must implement WelcomeListener; any cast failure, including a null activity, is
    // rethrown as a ClassCastException naming the activity. Setting callback here readies it
    // before onViewCreated and onResume use it.
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            callback = activity as WelcomeListener
        } catch (e: Exception) {
            throw ClassCastException("$activity must implement WelcomeListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_mobile_pay_welcome, container, false)
    }

    // The synthetic view references resolve against the inflated layout, so listeners are attached
    // only after onCreateView returns.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pay.setOnClickListener {
            callback.onPayClicked()
        }
        viewReceipts.setOnClickListener {
            callback.onViewReceiptsClicked()
        }
        learnMore.setOnClickListener {
            callback.onLearnMoreClicked()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the host hears about each return to this screen, not just the
        // first.
        callback.onWelcomeShown()
    }
}
