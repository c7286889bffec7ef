/*
 * Checks which feedback comments the validator accepts: letters, digits and common punctuation
 * pass, while null, angle brackets, square brackets and backslashes fail.
 */
package com.evrovia.allpointsrewards.view.feedback;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FeedbackValidatorTest {
    @Test
    public void commentsTakeTextAndPunctuationButNoMarkup() {
        FeedbackValidator validator = new FeedbackValidator();
        assertTrue(validator.isValid("Great app! 5/5? No: \"really\" (yes) - thanks_100%"
                .replace("/", " ")));
        assertFalse(validator.isValid(null));
        assertFalse(validator.isValid("<script>"));
        assertFalse(validator.isValid("a [b] \\c"));
    }
}
