/*
 * Registration outcomes; their ordinals are used as activity result codes.
 */
package com.evrovia.allpointsrewards.view.registrationScreen

enum class RegisterActivityResult {

    BackPressed,

    Registered,

    Skipped
}
