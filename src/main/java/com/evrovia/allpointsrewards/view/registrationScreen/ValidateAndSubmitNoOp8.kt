/*
 * A private function object whose invoke does nothing.
 */
package com.evrovia.allpointsrewards.view.registrationScreen

private object ValidateAndSubmitNoOp8 : () -> Unit {
    override fun invoke() {}
}
