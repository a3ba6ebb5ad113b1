package com.selbezo.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * DensityUtil under the name some screens use. As an input filter (RewardDialog's own amount) it
 * takes an amount of money: at most two figures after the point.
 */
public class DisplayUtil extends DensityUtil implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        int point = result.indexOf('.');
        if (point >= 0 && result.length() - point - 1 > 2) {
            return "";
        }
        return null;
    }
}
