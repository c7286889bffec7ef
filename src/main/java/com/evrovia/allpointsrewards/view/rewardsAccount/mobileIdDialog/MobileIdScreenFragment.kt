/*
 * Hosts the mobile ID screen. Its toolbar cancel icon dismisses the dialog, and the status bar
 * colour is animated while the view exists. Both colours are computed once in onCreate.
 * onViewCreated animates from statusBarColor to darkStatusBarColor, and onDestroyView animates
 * back, so the two calls must stay paired.
 */
package com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evrovia.allpointsrewards.view.animateStatusBarColor
import com.evrovia.allpointsrewards.view.scaleColor
import com.evrovia.riiser.R

class MobileIdScreenFragment: Fragment() {

    companion object {
        fun newInstance(): MobileIdScreenFragment {
            return MobileIdScreenFragment()
        }
    }

    /**
     * Both colours stay 0 if context is null when onCreate runs.
     */
    private var statusBarColor: Int = 0
    private var darkStatusBarColor: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context?.run {
            statusBarColor = ContextCompat.getColor(this, R.color.statusbar)
            // The second colour is scaleColor applied to the first.
            darkStatusBarColor = scaleColor(statusBarColor)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_mobile_id_screen, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view?.apply {
            findViewById<Toolbar>(R.id.toolbar)?.apply {

                // The empty title leaves only the navigation icon, which is replaced by the cancel
                // drawable when a context is available.
                title = ""
                this@MobileIdScreenFragment.context?.let {
                    navigationIcon = ContextCompat.getDrawable(it, R.drawable.ic_cancel_white_24dp)
                }
                setNavigationOnClickListener {
                    // The safe cast passes null to dismissMobileIdDialog when the activity is not
                    // an AppCompatActivity.
                    dismissMobileIdDialog(activity as? AppCompatActivity)
                }
            }
        }

        activity?.apply {
            animateStatusBarColor(statusBarColor, darkStatusBarColor, 100)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        activity?.apply {
            // The arguments are reversed from onViewCreated, so the status bar returns to the
            // colour read in onCreate over the same 100.
            animateStatusBarColor(darkStatusBarColor, statusBarColor, 100)
        }
    }
}
