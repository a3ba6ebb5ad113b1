/*
 * Html tag handler for span elements that turns their background, color and size attributes into
 * BackgroundColorSpan, ForegroundColorSpan and AbsoluteSizeSpan over the text the span encloses.
 * On an opening tag it reads the attributes straight out of the HTML parser's private fields and
 * records where the span starts. On the closing tag it pops that record and applies each attribute
 * that parses. Other tags are ignored.
 */
package com.selbezo.app.widget;

import android.graphics.Color;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.HashMap;

import org.xml.sax.XMLReader;

/**
 * Applies background, color and size attributes of span tags. Start indices and attributes of
 * open spans are kept on stacks, so nested spans each keep their own.
 */
public class SpanTagHandler implements Html.TagHandler {

    /**
     * Only tags equal to this, ignoring case, are handled.
     */
    private final String tagName = "span";
    /**
     * Start and end offsets of the span being closed; both are output lengths taken at the open
     * and close tags.
     */
    private int startIndex = 0;
    private int endIndex = 0;
    /**
     * Scratch map: collectAttributes fills it for an opening span, and it is reloaded from
     * attributeStack when a span closes.
     */
    final HashMap<String, String> styleAttributes = new HashMap<String, String>();
    private final ArrayDeque<Integer> startStack = new ArrayDeque<Integer>();
    private final ArrayDeque<HashMap<String, String>> attributeStack =
            new ArrayDeque<HashMap<String, String>>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {

        // Attributes are read only when a span opens, starting from an empty map.
        if (tag.equalsIgnoreCase(tagName)) {
            if (opening) {
                styleAttributes.clear();
                collectAttributes(xmlReader);
                markStart(tag, output, xmlReader);
            } else {
                applySpans(tag, output, xmlReader);
            }
        }
    }

    // Reads the attributes of the current element from the parser's internals via reflection
    private void collectAttributes(final XMLReader xmlReader) {
        try {
            // Walks from the parser's current element to its attribute list. If any field is
            // missing or access fails, the catch leaves the map empty and the span gets no
            // styling.
            Field elementField = xmlReader.getClass().getDeclaredField("theNewElement");
            elementField.setAccessible(true);
            Object element = elementField.get(xmlReader);
            Field attsField = element.getClass().getDeclaredField("theAtts");
            attsField.setAccessible(true);
            Object atts = attsField.get(element);
            Field dataField = atts.getClass().getDeclaredField("data");
            dataField.setAccessible(true);
            String[] data = (String[]) dataField.get(atts);
            Field lengthField = atts.getClass().getDeclaredField("length");
            lengthField.setAccessible(true);
            int len = (Integer) lengthField.get(atts);

            // Each attribute takes five slots in data, with the local name at offset 1 and the
            // value at offset 4, so attribute i is read from i*5+1 and i*5+4.
            for (int i = 0; i < len; i++)
                this.styleAttributes.put(data[i * 5 + 1], data[i * 5 + 4]);
        } catch (Exception e) {
        }
    }

    public void markStart(String tag, Editable output, final XMLReader xmlReader) {
        // Example: a span opened after the text "ab" records start 2.
        startIndex = output.length();
        startStack.push(startIndex);
        attributeStack.push(new HashMap<String, String>(styleAttributes));
    }

    public void applySpans(String tag, Editable output, final XMLReader xmlReader) {
        endIndex = output.length();
        // poll returns null on an empty stack, so a closing span with no recorded opening keeps
        // the previous startIndex and the current map.
        Integer start = startStack.poll();
        if (start != null) {
            startIndex = start;
            styleAttributes.clear();
            styleAttributes.putAll(attributeStack.pop());
        }
        String background = styleAttributes.get("background");
        String size = styleAttributes.get("size");
        String color = styleAttributes.get("color");

        if (size != null) {
            // "14px" becomes "14"; a value without px is kept whole.
            size = size.split("px")[0];
        }
        if (!TextUtils.isEmpty(background)) {
            // Color.parseColor throws on an unrecognised colour string, which skips that attribute.
            try {
                output.setSpan(new BackgroundColorSpan(Color.parseColor(background)), startIndex,
                        endIndex,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (IllegalArgumentException e) {
            }
        }

        if (!TextUtils.isEmpty(color)) {
            try {
                output.setSpan(new ForegroundColorSpan(Color.parseColor(color)), startIndex, endIndex,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (IllegalArgumentException e) {
            }
        }

        // Integer.parseInt throws NumberFormatException, a subclass of IllegalArgumentException,
        // so a non-numeric size is skipped as well; AbsoluteSizeSpan takes the size in pixels.
        if (!TextUtils.isEmpty(size)) {
            try {
                output.setSpan(new AbsoluteSizeSpan(Integer.parseInt(size)), startIndex, endIndex,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (IllegalArgumentException e) {
            }
        }
    }

}
