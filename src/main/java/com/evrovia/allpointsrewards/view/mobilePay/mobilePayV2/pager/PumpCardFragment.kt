/*
 * Pager page for a pump card, with a button that cancels the card transaction. onCreate reads a
 * CancelCardPage from the "pumpCard" argument. It then subscribes switchOnNext to a subject that
 * receives one Observable per button click. onClick builds that Observable: it asks for
 * confirmation, calls the service's cancelCardTransaction behind a connectivity check and a
 * progress dialog, and turns a non-zero error id into a failure. On success it shows a dialog
 * whose OK presses back; on failure it shows a message dialog. Every path completes empty, and
 * onDestroy disposes the subscription.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.pager

import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.evrovia.allpointsrewards.CustomFontTextView
import com.evrovia.allpointsrewards.functional.option.None
import com.evrovia.allpointsrewards.functional.option.Some
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.model.CancelCardTransactionResponse
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.MobilePayActivity
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay.ZipLineError
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.applyDialogTypefaces
import com.evrovia.allpointsrewards.view.observableUtil.createCombinedErrorHandler
import com.evrovia.allpointsrewards.view.observableUtil.maybeWithProgressDialog
import com.evrovia.allpointsrewards.view.observableUtil.showMessageDialog
import com.evrovia.allpointsrewards.view.observableUtil.withConnectivity
import com.evrovia.riiser.R

import io.reactivex.Maybe
import io.reactivex.MaybeOnSubscribe
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Cancellable
import io.reactivex.functions.Function
import io.reactivex.subjects.PublishSubject
import io.reactivex.Single

class PumpCardFragment : Fragment() {

    /**
     * Null when the arguments lack the card; onViewCreated then leaves the layout's text as it is.
     */
    private var pumpCard: CancelCardPage? = null

    private lateinit var onClickSubject: PublishSubject<Observable<Unit>>
    private lateinit var onCreateDisposable: Disposable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pumpCard = arguments?.getParcelable("pumpCard")
        onClickSubject = PublishSubject.create()
        // switchOnNext subscribes to each new click's flow and disposes the previous one. A second
        // click therefore cancels a pending flow, and that flow's confirm dialog is dismissed
        // through its cancellable.
        onCreateDisposable = Observable.switchOnNext(onClickSubject).subscribe()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pump_page_mobile_pay, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pumpCard?.apply {
            view.findViewById<CustomFontTextView>(R.id.title).text = title
            view.findViewById<CustomFontTextView>(R.id.message).text = message
            view.findViewById<CustomFontTextView>(R.id.pumpNumber).text = pumpId.toString()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val mobilePayActivity = requireActivity() as MobilePayActivity
        // Each click only builds a new lazy Maybe chain; nothing runs until switchOnNext
        // subscribes to it.
        view?.findViewById<Button>(R.id.cancel)?.setOnClickListener {
            onClickSubject.onNext(onClick())
        }
    }

    fun onClick(): Observable<Unit> {
        // Pressing Yes emits Unit. Any other dismissal completes the Maybe empty, and the
        // dismissal that follows Yes is ignored because the Maybe has already terminated.
        return Maybe.create(MaybeOnSubscribe<Unit> { emitter ->
            val cancelDialog: AlertDialog = AlertDialog.Builder(requireActivity())
                    .setMessage(getString(R.string.cancel_pump_message))
                    .setPositiveButton(getString(R.string.yes), { _, _ -> emitter.onSuccess(Unit) })
                    .setNegativeButton(getText(R.string.no), null)
                    .setOnDismissListener { emitter.onComplete() }
                    .show()
                cancelDialog.applyDialogTypefaces(R.string.font_name_source_montserrat)
                // Runs when the flow is disposed, either by a newer click or by onDestroy, so no
                // stale confirm dialog stays open.
                emitter.setCancellable(Cancellable { cancelDialog.dismiss() })
        }).subscribeOn(AndroidSchedulers.mainThread())
                    .flatMap(Function { _: Unit ->
                        requireActivity().withConnectivity(
                                (requireActivity() as MobilePayActivity)
                                        .ziplineService
                                        .cancelCardTransaction(pumpCard!!.cancelPump),
                                R.string.font_name_source_montserrat)
                                .toMaybe()
                                .compose(requireActivity().maybeWithProgressDialog(
                                        getString(R.string.canceling_transaction_with_ellipsis),
                                        R.string.font_name_source_montserrat))
                    })
                    .flatMap(Function { response: CancelCardTransactionResponse ->
                        // An error id other than 0 turns the response into a failure
                        (if (response.error.ID != 0) {
                            // Becomes an error that skips the success dialog and reaches
                            // onErrorResumeNext below.
                            Single.error(ZipLineError(response.error.Message))
                        } else {
                            Single.just(response)
                        }).toMaybe()
                    })
                    .flatMap(Function { response: CancelCardTransactionResponse ->
                        val transactionCancelledDialog: AlertDialog =
                                AlertDialog.Builder(requireActivity())
                                        .setMessage(getString(R.string.transaction_cancelled_message))
                                        .setPositiveButton(getString(R.string.ok), object: DialogInterface.OnClickListener {
                                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                                // Leaves the screen after cancellation;
                                                // setCancelable(false) means the OK button is the
                                                // only way to close this dialog.
                                                requireActivity().onBackPressed()
                                            }

                                        })
                                        .setCancelable(false)
                                        .show()

                        transactionCancelledDialog.applyDialogTypefaces(R.string.font_name_source_montserrat)

                        // Nothing is emitted downstream, so the flow simply completes after
                        // showing the dialog.
                        Maybe.empty<Unit>()
                    })
                    .onErrorResumeNext(Function { error: Throwable ->
                        val errorHandler =
                                requireActivity().createCombinedErrorHandler(
                                        { message, onFinish ->
                                            requireActivity().showMessageDialog(
                                                message, onFinish, R.string.font_name_source_montserrat) }, {})
                        // Passes the error to the combined handler, which displays messages
                        // through showMessageDialog; the value of this expression is discarded.
                        Some(error).getOrNull()?.let { errorHandler(it) } ?: None

                        // Swallowing the error keeps the inner Observable from failing. A failing
                        // inner source would terminate the switchOnNext subscription and ignore
                        // every later click.
                        Maybe.empty<Unit>()
                    })
                    .toObservable()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing here also cancels any in-flight cancel flow and dismisses its confirm dialog.
        onCreateDisposable.dispose()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun newInstance(pump: CancelCardPage): PumpCardFragment {
            val pumpCardFragment = PumpCardFragment()

            val bundle = Bundle()
            // The key must match the one read in onCreate.
            bundle.putParcelable("pumpCard", pump)

            pumpCardFragment.arguments = bundle

            return pumpCardFragment
        }
    }
}
