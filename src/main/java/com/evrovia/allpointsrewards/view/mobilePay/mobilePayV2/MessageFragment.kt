/*
 * Shows a message from the arguments and, when a buttonText argument is given, an action button
 * whose taps call the host activity's MessageListener.action. The host must implement
 * MessageListener by attach time, or attaching throws ClassCastException.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evrovia.allpointsrewards.CustomFontButton
import com.evrovia.allpointsrewards.CustomFontTextView
import com.evrovia.riiser.R

class MessageFragment : Fragment() {
    private lateinit var messageCallback: MessageListener
    lateinit var message: String
    private var buttonText: String? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (activity is MessageListener) {
            messageCallback = activity as MessageListener
        } else {
            throw ClassCastException(activity.toString() + " must implement MessageListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing message shows as empty text, and a missing buttonText leaves the button as the
        // layout defines it.
        message = arguments?.getString("message") ?: ""
        buttonText = arguments?.getString("buttonText")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_mobile_pay_message, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<CustomFontTextView>(R.id.tv_message).text = message

        // The button is only made visible here, and action is read from the listener on every tap
        // rather than captured once.
        buttonText?.let { text ->
            view.findViewById<CustomFontButton>(R.id.btn_action).visibility = View.VISIBLE
            view.findViewById<CustomFontButton>(R.id.btn_action).text = text
            view.findViewById<CustomFontButton>(R.id.btn_action).setOnClickListener { messageCallback.action() }
        }
    }

    companion object {
        /**
         * Expects the key message and, optionally, buttonText in args.
         */
        fun newInstance(args: Bundle) =
                MessageFragment().apply {
                    arguments = args
                }
    }
}
