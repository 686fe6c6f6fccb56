/*
 * Limits an integer field to the range from min to max. It builds the text the edit would produce
 * and rejects the edit, by returning an empty replacement, unless that text is an integer in
 * range.
 */
package com.obrora.sudarshana.activitymanager;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilterMinMax implements InputFilter {

    int min, max;

    public InputFilterMinMax(String min, String max) {
        // Both bounds are parsed once here, so a non-numeric bound throws NumberFormatException
        // when the filter is built.
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence charSequence, int i, int i1, Spanned spanned, int i2, int i3) {
        // The new text is the old text before the edit, then the inserted characters, then the old
        // text after it. For example, with min 10 and max 99, typing 5 into an empty field gives
        // "5". Its length of 1 is under min's length of 2 and 5 ≤ 99, so it is kept.
        String value = spanned.subSequence(0, i2) + charSequence.subSequence(i, i1).toString()
                + spanned.subSequence(i3, spanned.length());
        try {
            int input = Integer.parseInt(value);
            // a value shorter than min may still be typed on to one in range
            if ((input >= min || value.length() < String.valueOf(min).length()) && input <= max)
                return null;
        } catch (NumberFormatException ignored) {
        }
        // Returning "" discards the inserted characters. This also happens to any result that does
        // not parse as an int, such as a lone minus sign or a number too long for int.
        return "";
    }
}
