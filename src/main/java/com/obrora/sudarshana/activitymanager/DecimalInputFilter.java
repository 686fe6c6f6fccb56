/*
 * Rejects an edit when the field's text does not fit a decimal pattern built from the two digit
 * limits.
 */
package com.obrora.sudarshana.activitymanager;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DecimalInputFilter implements InputFilter {

    Pattern mPattern;

    public DecimalInputFilter(int digitsBefore, int digitsAfter) {
        // With (5, 3) this becomes [0-9]{0,4}+((\.[0-9]{0,2})?)||(\.)?, so "1234.56" and "" match
        // but "12345" does not.
        mPattern = Pattern.compile("[0-9]{0," + (digitsBefore - 1) + "}+((\\.[0-9]{0," + (digitsAfter - 1) + "})?)||(\\.)?");
    }

    @Override
    public CharSequence filter(CharSequence charSequence, int i, int i1, Spanned spanned, int i2, int i3) {
        // The check runs on spanned, the text before this edit. Returning "" discards the incoming
        // characters, and null accepts them unchanged.
        Matcher matcher = mPattern.matcher(spanned);
        if(!matcher.matches())
            return "";
        else
            return null;
    }
}
