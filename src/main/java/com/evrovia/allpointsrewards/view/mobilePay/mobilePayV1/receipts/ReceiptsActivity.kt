/*
 * Loads the user's mobile pay receipts and shows them in a list. On create, each stored zipline
 * instance becomes a Transaction of session id and token, and the whole batch is sent in one
 * request on the io scheduler. Each fuel result in the response becomes a ReceiptItem with store
 * name and address, a total price, one line per sale plus a total line, and a details text. Back
 * on the main thread, the progress bar fades out and only then is the list adapter attached, while
 * errors go to the combined error handler, which may finish the activity. The subscription is kept
 * so onDestroy can dispose it.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.receipts

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ProgressBar
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelActivity
import com.evrovia.allpointsrewards.functional.option.None
import com.evrovia.allpointsrewards.functional.option.Option
import com.evrovia.allpointsrewards.functional.option.Some
import com.evrovia.allpointsrewards.functional.option.flatMap
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.functional.option.some
import com.evrovia.allpointsrewards.model.SaleItem
import com.evrovia.allpointsrewards.model.Transaction
import com.evrovia.allpointsrewards.model.TransactionResults
import com.evrovia.allpointsrewards.model.TransactionResultsResponse
import com.evrovia.allpointsrewards.model.ZiplineService
import com.evrovia.allpointsrewards.model.getZiplineInstances
import com.evrovia.allpointsrewards.model.getZiplineStore
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.mobilePay.ReceiptItem
import com.evrovia.allpointsrewards.view.mobilePay.ReceiptLineItem
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay.ZipLineError
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.receipts.ReceiptListAdapter
import com.evrovia.allpointsrewards.view.observableUtil.createCombinedErrorHandler
import com.evrovia.allpointsrewards.view.observableUtil.withConnectivity
import com.evrovia.riiser.R
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * Activity displaying the user's mobile pay receipts.
 */
class ReceiptsActivity : MixpanelActivity() {
  private lateinit var ziplineService: ZiplineService
  /**
   * Holds the receipts request so onDestroy can cancel it; without this, the callbacks could still
   * run against a destroyed activity.
   */
  private var receiptsDisposable: Disposable? = null

  companion object {
    fun newIntent(context: Context): Intent {
      return Intent(context, ReceiptsActivity::class.java)
    }
  }
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_receipts)
    // Must be assigned before the chain below subscribes, because requestTransactionResults reads
    // it on the io thread.
    ziplineService = (application as AllPointRewardsApplication).apiClient.retrofit.create(ZiplineService::class.java)
    findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.receipts_title)
    setSupportActionBar(findViewById(R.id.toolbar))
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.setDisplayShowHomeEnabled(true)
    findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
      onBackPressed()
    }
    val ziplineInstances = getZiplineInstances()
    val transactions = ziplineInstances.map {
      // A missing session id or token becomes an empty string instead of dropping the instance, so
      // the request carries one transaction per stored instance.
      Transaction(it.sessionId ?: "", it.token ?: "")
    }

    // Single.just fixes the transaction list now; subscribeOn moves both the network call and the
    // mapping below off the main thread.
    receiptsDisposable = Single.just(transactions)
        .subscribeOn(Schedulers.io())
        .flatMap {
          requestTransactionResults(TransactionResults(it))
        }
        .map {
          when (val transactionResults = it.results) {
            // A response without results maps to None, which the subscriber ignores, so the
            // progress bar stays visible and no list is shown.
            null -> None
            else ->  transactionResults.toList().mapNotNull {result ->
              val receiptItem = result.fuelTransactionResult?.let {fuelResult ->
                var price: Double? = null
                // Both price and lineItems stay null when the fuel result has no sales items.
                var lineItems: List<ReceiptLineItem>? = null
                fuelResult.salesItems?.let { sales ->
                  val total = sumSalesAmounts(sales)
                  // Example: sales of 30.0 and 5.5 give a price of 35.5 and the lines [sale 30.0,
                  // sale 5.5, Total 35.5], all in the fuel result's currency.
                  price = total
                  // sale lines followed by a single total line
                  lineItems = listOf(
                      sales.map { sale ->
                        ReceiptLineItem(
                            sale.Description,
                            sale.Amount,
                            fuelResult.currencyType)
                      },
                      listOf(ReceiptLineItem(
                          getString(R.string.total),
                          total,
                          fuelResult.currencyType))).flatten()
                }
                // An unknown store id gives an empty name and address rather than skipping the
                // receipt.
                val ziplineStore = getZiplineStore(fuelResult.storeID)

                ReceiptItem(
                    ziplineStore?.name ?: "",
                    ziplineStore?.address ?: "",
                    fuelResult.transactionDate,
                    price,
                    fuelResult.currencyType,
                    """
                                            ${getString(R.string.mobilePayCardName)}
                                            ${getString(R.string.npc_auth_number)} ${fuelResult.npcApprovalCode}
                                            ${getString(R.string.transaction_id)} ${fuelResult.transactionID}
                                            ${getString(R.string.pump_number)}${fuelResult.pumpID}""".trimIndent(),
                    lineItems
                )
              }
              // Results without a fuelTransactionResult yield null here and are dropped by
              // mapNotNull.
              receiptItem
            }.some()
          } ?: None
        }
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(Consumer<Option<List<ReceiptItem>>> { result ->
          result.getOrNull()?.let { list ->
            val mShortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime)
            // Fades the progress bar to alpha 0 over the platform's short animation time.
            findViewById<ProgressBar>(R.id.receiptLoading).apply {
              animate()
                  .setDuration(mShortAnimationDuration.toLong())
                  .alpha(0f)
                  .setListener(object : AnimatorListenerAdapter() {
                    // The adapter is attached only once the fade ends, so the list appears after
                    // the loading indicator is gone.
                    override fun onAnimationEnd(animation: Animator) {
                      this@ReceiptsActivity.findViewById<ProgressBar>(R.id.receiptLoading).apply {
                        visibility = View.GONE
                      }
                      this@ReceiptsActivity.findViewById<RecyclerView>(R.id.receipts).apply {
                        adapter = ReceiptListAdapter(this@ReceiptsActivity,
                            this@ReceiptsActivity.findViewById(R.id.receipts), list)
                      }
                    }
                  })
            }
          }
        }, Consumer<Throwable> { error ->
          Some(error).flatMap(createCombinedErrorHandler { finish() })
        })

  }

  override fun onDestroy() {
    // Disposing stops any pending request or mapping from delivering to this activity, and
    // clearing the field leaves nothing further to dispose.
    receiptsDisposable?.dispose()
    receiptsDisposable = null
    super.onDestroy()
  }
  /**
   * Sends the batch through withConnectivity, then treats only an error ID of 0 as success. Any
   * other ID, including a missing error object whose ID is null, becomes a ZipLineError carrying
   * the server's message or a generic one. For example, an error of ID 3 with no message fails
   * with the something-went-wrong text.
   */
  private fun requestTransactionResults(transactionResults: TransactionResults)
      : Single<TransactionResultsResponse> {
    return withConnectivity(
        ziplineService.getTransactionResults(transactionResults))
        .flatMap { transactionResultsResponse ->
          when (transactionResultsResponse.error?.ID) {
            0 -> Single.just(transactionResultsResponse)
            else -> {
              val errorString: String = transactionResultsResponse.error?.Message
                  ?: getString(R.string.something_went_wrong_message)
              Single.error<TransactionResultsResponse>(ZipLineError(errorString))
            }
          }
        }
  }
  /**
   * Adds every sale's Amount starting from 0.0, so a null or empty list gives 0.0.
   */
  private fun sumSalesAmounts(sales: ArrayList<SaleItem>?): Double {
    return sales?.fold(0.0, {acc, sale -> acc + sale.Amount}) ?: 0.0
  }
}
