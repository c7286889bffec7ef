/*
 * Shows a loading screen whose status text appears after an optional delay. The text and delay
 * come from the arguments or from later showLoader calls. Each call replaces the pending update,
 * and the delayed emission lands on the main thread, where LoaderTextConsumer sets the text.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evrovia.riiser.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

class MobilePayLoaderFragment : Fragment() {

    private var disposable: Disposable? = null
    private var loaderText: String? = null
    private var loaderTextDelay: Long = 0 // in ms

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loaderText = arguments?.getString("loaderText")
        // Bundle.getLong yields 0 for a missing key, and null arguments also give 0, so the text
        // then appears without delay.
        loaderTextDelay = arguments?.getLong("loaderTextDelayInMs") ?: 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_mobile_pay_loader, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showLoader(loaderText, loaderTextDelay)
    }

    fun showLoader(loaderText: String?, loaderTextDelay: Long) {
        // A null text leaves any pending update running; otherwise the earlier one is disposed
        // first, so only the newest fires, for example 1500 ms after this call.
        loaderText?.let {
            disposable?.dispose()
            disposable = Observable.just(Unit)
                    .delay(loaderTextDelay, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(LoaderTextConsumer(it, this, loaderTextDelay), NoOpErrorConsumer)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun newInstance(args: Bundle) =
                MobilePayLoaderFragment().apply {
                    arguments = args
                }
    }
}
