package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import io.reactivex.functions.Consumer

/**
  * Consumer that ignores its value.
  */
object UnitConsumer: Consumer<Unit> {
    /**
     * Ignores its value and throws nothing; it reports no errors of its own.
     */
    override fun accept(unit: Unit) = Unit
}
