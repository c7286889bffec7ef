/*
 * Accepts text only when every character is an ASCII letter, digit, whitespace or one of a fixed
 * set of punctuation marks.
 */
package com.evrovia.allpointsrewards.view.feedback

import java.util.regex.Pattern

class FeedbackValidator {
    private val feedbackRegex: Pattern = Pattern.compile("^[a-zA-Z0-9.,;!?'\":@#$%^&*()\\-_+=\\s]*$")

    fun isValid(text: String?): Boolean {
        return if (text == null) false else {
            return feedbackRegex.matcher(text).matches()
        }
    }

    companion object
}
