/*
 * Holds one mutable top-level flag, which starts out true.
 */
package com.evrovia.allpointsrewards.core.mixpanel

var enabled = true
