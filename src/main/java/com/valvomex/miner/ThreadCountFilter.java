package com.valvomex.miner;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts an edit only if the resulting text is empty (so it can be cleared and retyped) or a
 * number from min to max.
 */
class ThreadCountFilter implements InputFilter {
    private final int min;
    private final int max;

    ThreadCountFilter(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (result.isEmpty())
            return null;
        try {
            int value = Integer.parseInt(result);
            if (value >= min && value <= max)
                return null;
        } catch (NumberFormatException e) {
            // not a number
        }
        // Returning "" drops the typed text.
        return "";
    }
}
