package com.norratia.android.ui.feed;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps a title or tagline to one line of at most 100 characters: line breaks are dropped and
 * input beyond the limit is cut.
 */
public final class TaglineFilter implements InputFilter {
    private static final int MAX_LENGTH = 100;

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String text = source.subSequence(start, end).toString().replace('\n', ' ').replace('\r', ' ');
        int room = MAX_LENGTH - (dest.length() - (dend - dstart));
        if (room <= 0) {
            return "";
        }
        if (text.length() > room) {
            text = text.substring(0, room);
        }
        return text.equals(source.subSequence(start, end).toString()) ? null : text;
    }
}
