package com.duowan.groundhog.mctools.activity.mycontribute;

/**
 * The contribution screens' helpers: the text filter that user text passes before it is sent.
 */
public class ContributeUtil {

    /**
     * The text without the characters the server's text fields can't keep: those outside the
     * Basic Multilingual Plane (emoji and other 4-byte UTF-8 characters). Null stays null.
     * "a\uD83D\uDE00b" gives "ab".
     */
    public static String filterText(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (cp <= 0xFFFF && !Character.isSurrogate((char) cp)) {
                sb.append((char) cp);
            }
            i += Character.charCount(cp);
        }
        return sb.toString();
    }
}
