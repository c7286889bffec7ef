/*
 * Shows a grid of pump numbers in a bottom sheet and reports the chosen pump to the hosting
 * MobilePayActivity. show() passes the pump count and current selection as arguments.
 * createBottomSheetDialog reads them, sets the sheet's peek height and hide callback, and routes
 * adapter clicks through a debounced subject. The subject's subscriber forwards the pump number
 * and then closes the sheet.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.app.Dialog
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.support.design.widget.BottomSheetDialogFragment
import android.support.design.widget.CoordinatorLayout
import android.support.v4.app.FragmentManager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.evrovia.allpointsrewards.view.dpToPx
import com.evrovia.riiser.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

internal class SelectPumpBottomSheet : BottomSheetDialogFragment() {

    companion object {
        /**
         * Both values travel in the fragment arguments, so they survive the system recreating the
         * fragment.
         */
        fun show(
            fragmentManager: FragmentManager,
            numberOfPumps: Int,
            selectedPump: Int
        ) = SelectPumpBottomSheet().apply {
            arguments = Bundle().apply {
                putInt("numberOfPumps", numberOfPumps)
                putInt("selectedPump", selectedPump)
            }
        }.show(fragmentManager, "SelectPumpBottomSheetMobilePayFragment")
    }

    private var subscription: Disposable? = null

    /**
     * Closes the fragment when the user drags the sheet fully out of view; every other state is
     * ignored.
     */
    private val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            when (newState) {
                BottomSheetBehavior.STATE_HIDDEN -> dismiss()
                else -> return
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {}
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = createBottomSheetDialog(savedInstanceState)

    fun createBottomSheetDialog(bundle: Bundle?): BottomSheetDialog {
        // Requires the fragment to be attached; a detached fragment throws here.
        val activity = this.activity!!
        val dialog = BottomSheetDialog(activity, theme)
        val contentView = View.inflate(activity, R.layout.fragment_mobile_pay_bottom_sheet_select_pump, null)
        dialog.setContentView(contentView)
        // Without arguments, the dialog shows the bare layout with no grid adapter, hide callback
        // or peek height.
        arguments?.let { args ->
            val numberOfPumps = args.getInt("numberOfPumps")
            // getInt already returns 0 for a missing key, so numberOfPumps likewise becomes 0 if
            // absent.
            val selectedPump = arguments?.getInt("selectedPump") ?: 0
            ((contentView.parent as View).layoutParams as CoordinatorLayout.LayoutParams).behavior
                ?.let { behavior ->
                    if (behavior is BottomSheetBehavior) {
                        // The behavior lives on the content view's parent, the sheet container
                        // inside a CoordinatorLayout; 232dp is how much the collapsed sheet shows.
                        behavior.setBottomSheetCallback(bottomSheetCallback)
                        behavior.peekHeight = dpToPx(232.0F).toInt()
                    }
                }
            val columnCount = resources.getInteger(R.integer.mobile_pay_pump_selection_column_count)
            with (contentView.findViewById(R.id.pump_numbers) as RecyclerView) {
                val layoutManager = GridLayoutManager(activity, columnCount)
                layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    // Position 0 spans the full row and every other item takes one cell; with 4
                    // columns, item 0 fills row one and items 1 to 4 share row two.
                    override fun getSpanSize(position: Int): Int {
                        return if (position == 0) {
                            columnCount
                        } else {
                            1
                        }
                    }
                }
                this.layoutManager = layoutManager
                setHasFixedSize(true)
                val selectionSubject = PublishSubject.create<Int>()
                adapter = PumpNumberAdapter(numberOfPumps, selectedPump) { pumpNumber ->
                    selectionSubject.onNext(pumpNumber)
                }
                // debounce emits only after 100 ms pass with no further tap, so a rapid double tap
                // delivers just the last pump. It emits on a background scheduler, which is why
                // observeOn comes before touching the activity and dismissing.
                subscription = selectionSubject
                    .debounce(100, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { pumpNumber ->
                        if (activity is MobilePayActivity) {
                            activity.onPumpNumberSelected?.invoke(pumpNumber)
                        }
                        dismiss()
                    }
            }
        }
        return dialog
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops a pending debounced selection from reaching the activity after
        // destruction.
        subscription?.dispose()
    }
}
