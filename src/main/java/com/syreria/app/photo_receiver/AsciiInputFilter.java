/*
 * Input filter that rejects a whole insertion, such as a paste, unless every inserted character is
 * printable ASCII other than space or backslash.
 */
package com.syreria.app.photo_receiver;

import android.text.InputFilter;
import android.text.Spanned;

final class AsciiInputFilter implements InputFilter {
    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String replaceRegex = "^[!-\\[\\]-~]+$";
        return !source.toString().matches(replaceRegex)?"":source;
    }
}
