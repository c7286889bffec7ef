/*
 * A private function object that does nothing when invoked.
 */
package com.evrovia.allpointsrewards.view.registrationScreen

private object ProfileActivityNoOp : () -> Unit {
    override fun invoke() = Unit
}
