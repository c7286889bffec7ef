/*
 * Collects a four-digit PIN from an on-screen keypad and passes it, with the email argument, to
 * the host activity's LoginListener. Each tap rewrites pin, whose setter redraws the four
 * indicator dots from its length. An error argument makes the dots shake and the device vibrate
 * once the view exists.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.content.Context
import android.os.Bundle
import android.os.Vibrator
import android.support.animation.DynamicAnimation
import android.support.animation.SpringAnimation
import android.support.animation.SpringForce
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.evrovia.allpointsrewards.CustomFontButton
import com.evrovia.riiser.R

class LoginFragment : Fragment() {

    lateinit var callback: LoginListener
    lateinit var email: String
    private var error: String? = null

    /**
     * Indicators are redrawn before the value is stored, so updateIndicators works from the new
     * value's length; for example, "12" selects dots one and two.
     */
    var pin: String = ""
        set(value) {
            updateIndicators(value.length)
            field = value
        }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Any host activity that does not implement LoginListener fails here with
        // ClassCastException.
        if (activity is LoginListener) {
            callback = activity as LoginListener
        } else {
            throw ClassCastException(activity.toString() + " must implement LoginListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing email becomes an empty string, and a null error skips the shake.
        email = arguments?.getString("email") ?: ""
        error = arguments?.getString("error")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_mobile_pay_login, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each key's own label is appended, so the buttons' text must be single digits.
        listOf(
                view.findViewById<CustomFontButton>(R.id.PinPad0),
                view.findViewById<CustomFontButton>(R.id.PinPad1),
                view.findViewById<CustomFontButton>(R.id.PinPad2),
                view.findViewById<CustomFontButton>(R.id.PinPad3),
                view.findViewById<CustomFontButton>(R.id.PinPad4),
                view.findViewById<CustomFontButton>(R.id.PinPad5),
                view.findViewById<CustomFontButton>(R.id.PinPad6),
                view.findViewById<CustomFontButton>(R.id.PinPad7),
                view.findViewById<CustomFontButton>(R.id.PinPad8),
                view.findViewById<CustomFontButton>(R.id.PinPad9)
        ).forEach { it.setOnClickListener { onPinDigit(it) } }

        view.findViewById<FrameLayout>(R.id.PinPadDelete).setOnClickListener {
            // Delete on an empty pin does nothing; otherwise it drops the last digit and clears
            // one dot.
            if (pin.isNotEmpty()) pin = pin.dropLast(1)
        }

        // Only the presence of error matters. The dots start at rest, get pushed right at 5000
        // px/s, and spring back to 0 with low-bouncy damping; the minimum of 0 stops any swing to
        // the left.
        error?.let {
            SpringAnimation(view.findViewById<LinearLayout>(R.id.indicators), DynamicAnimation.TRANSLATION_X, 0f)
                    .setSpring(
                            SpringForce(0f).setDampingRatio(SpringForce.DAMPING_RATIO_LOW_BOUNCY)
                                    .setStiffness(1200f))
                    .setStartVelocity(5000f)
                    .setMinValue(0f).start()
            val vibrator = context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // Vibrates for 100 ms.
            vibrator.vibrate(100)
        }
    }

    private fun onPinDigit(view: View) {
        val digit = (view as Button).text
        // Digits are added only while fewer than four are held; once four exist, each further tap
        // calls login again with the same pin.
        if (pin.length in 0..3) {
            pin += digit
        }
        if (pin.length == 4) callback.login(email, pin, flow = false)
    }

    private fun updateIndicators(count: Int) {
        listOf(
                view!!.findViewById<ImageView>(R.id.indicator1),
                view!!.findViewById<ImageView>(R.id.indicator2),
                view!!.findViewById<ImageView>(R.id.indicator3),
                view!!.findViewById<ImageView>(R.id.indicator4)
        ).forEachIndexed { i, view -> view.isSelected = i < count }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun newInstance(args: Bundle) =
                LoginFragment().apply {
                    arguments = args
                }
    }
}
