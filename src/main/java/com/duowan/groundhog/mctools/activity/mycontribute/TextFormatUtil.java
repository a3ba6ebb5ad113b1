package com.duowan.groundhog.mctools.activity.mycontribute;

/**
 * The text a user wrote, tidied before it is sent.
 */
public class TextFormatUtil {
    /** Trims the text and keeps at most one empty line between its paragraphs. */
    public static String formatContent(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("\r\n", "\n").replaceAll("\n[ \t]*(\n[ \t]*)+\n", "\n\n").trim();
    }
}
