/*
 * Declares two constants, SignUp and Edit, with no further state.
 */
package com.evrovia.allpointsrewards.view.registrationScreen

enum class Profile {
    SignUp,
    Edit
}
