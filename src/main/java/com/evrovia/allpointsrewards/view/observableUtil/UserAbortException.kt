package com.evrovia.allpointsrewards.view.observableUtil

/**
 * Thrown when the user abandons a task
 */
class UserAbortException : Throwable()
