/*
 * Builds and converts clickable topic tags inside text. A topic appears as its title wrapped in
 * '#' signs and carries a TopicSpan that opens MTopicDetailActivity with the topic id. Helpers
 * insert, replace, remove and detect these spans in editable text. toTopicLinks turns spans into
 * anchor-tag markup that stores the id in the href, and parseTopicLinks turns such anchors back
 * into spans. TopicSpan draws its text in a fixed color with no underline.
 */
package com.duowan.groundhog.mctools.activity.community;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.selbezo.model.entity.community.MTopic;
import com.selbezo.util.StringUtil;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TopicSpans {

    /**
     * Returns null for a missing topic or blank title; otherwise the span covers the whole tag,
     * both '#' signs included.
     */
    public static CharSequence createTopicSpan(Context context, MTopic topic) {
        if (topic == null || StringUtil.isBlank(topic.title)) {
            return null;
        }

        ClickableSpan topicClick = new TopicSpan(context, topic.id);
        String topicTitle = "#" + topic.title + "#";
        SpannableString span = new SpannableString(topicTitle);
        span.setSpan(topicClick, 0, topicTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /**
     * A start outside the text appends the tag; start equal to end inserts it; end past start
     * replaces that range, with end clamped to the length. For "abc" with start 1 and end 9, the
     * result is "a" plus the tag. An end below start returns an unchanged copy.
     */
    public static CharSequence insertTopicSpan(Context context, CharSequence raw, int start, int end,
            MTopic topic) {
        if (raw == null) {
            return null;
        }
        SpannableStringBuilder modified = new SpannableStringBuilder(raw);

        CharSequence topicSpan = createTopicSpan(context, topic);

        if (start < 0 || start >= raw.length()) {
            modified.append(topicSpan);
        } else if (end == start) {
            modified.insert(start, topicSpan);
        } else if (end > start) {
            modified.replace(start, end > raw.length() ? raw.length() : end, topicSpan);
        }
        return modified;
    }

    /**
     * Each existing TopicSpan range is replaced by a fresh tag for the given topic, and the text
     * between spans is copied over. For "a#x#b" with a span on "#x#", the result is "a", then the
     * new tag, then "b".
     */
    public static CharSequence replaceTopicSpans(Context context, CharSequence raw, MTopic topic) {
        SpannableStringBuilder modified = new SpannableStringBuilder();

        int lastSpanEnd = 0;
        SpannableString spannableString = new SpannableString(raw);
        TopicSpan[] spans = spannableString.getSpans(0, spannableString.length(), TopicSpan.class);
        if (spans != null && spans.length > 0) {

            for (TopicSpan span : spans) {
                int spanStart = spannableString.getSpanStart(span);
                int spanEnd = spannableString.getSpanEnd(span);

                modified.append(spannableString.subSequence(lastSpanEnd, spanStart));
                CharSequence topicSpan = createTopicSpan(context, topic);
                modified.append(topicSpan);
                lastSpanEnd = spanEnd;
            }

        }
        // Copies the text after the last span; with no spans, this copies all of raw.
        modified.append(raw.subSequence(lastSpanEnd, raw.length()));
        return modified;
    }

    /**
     * Passing true as the optional flag keeps each link title as plain text instead of a clickable
     * span. Blank input is returned unchanged.
     */
    public static CharSequence parseTopicLinks(Context context, final String raw, boolean... raw2Html) {
        if (StringUtil.isBlank(raw)) {
            return raw;
        }

        // The lazy quantifiers make each anchor match on its own instead of one match spanning
        // several anchors.
        Pattern p = Pattern.compile("<a [^>]*?>.*?</a>");
        Matcher m = p.matcher(raw);

        SpannableStringBuilder modified = new SpannableStringBuilder();
        int end = 0;
        while (m.find()) {
            int start = m.start();
            modified.append(raw.substring(end,start));
            end = m.end();
            String overLapLink = m.group();
            String title = null;
            int id = -1;
            int startIndex = overLapLink.indexOf(">");
            int endIndex = overLapLink.indexOf("</a>");
            // The title is the text between the first '>' and the closing tag.
            if (startIndex > 0 && endIndex > 0 && endIndex > startIndex) {
                title = overLapLink.substring(startIndex + 1, endIndex);
            }
            startIndex = overLapLink.indexOf("href=\"selbezo://800/");
            endIndex = overLapLink.indexOf("\">");
            if (startIndex > 0 && endIndex > 0 && endIndex > startIndex) {
                String idText = overLapLink.substring(startIndex + 18, endIndex);
                try {
                    id = Integer.valueOf(idText.trim());
                } catch (Exception e) {
                    id = -1;
                }

            }
            // An anchor with no readable title is dropped from the output entirely.
            if (title != null) {

                if (id >= 0 && (raw2Html.length < 1 || !raw2Html[0])) {
                    ClickableSpan topicClick = new TopicSpan(context, id);
                    SpannableString span = new SpannableString(title);
                    span.setSpan(topicClick, 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    modified.append(span);
                } else {
                    modified.append(title);
                }
            }
        }
        modified.append(raw.substring(end,raw.length()));

        return modified;
    }

    /**
     * Wraps each TopicSpan's text in an anchor tag whose href holds the span's topicId and copies
     * the text between spans unchanged.
     */
    public static CharSequence toTopicLinks(CharSequence raw) {
        SpannableStringBuilder modified = new SpannableStringBuilder();

        SpannableString spannableString = new SpannableString(raw);
        TopicSpan[] spans = spannableString.getSpans(0, spannableString.length(), TopicSpan.class);

        int lastSpanEnd = 0;
        if (spans != null && spans.length > 0) {
            final SpannableString text = spannableString;
            // getSpans does not promise any order, so the spans are sorted by start to copy the
            // text front to back.
            Arrays.sort(spans, new Comparator<TopicSpan>() {
                @Override
                public int compare(TopicSpan a, TopicSpan b) {
                    return text.getSpanStart(a) - text.getSpanStart(b);
                }
            });

            for (TopicSpan span : spans) {
                int spanStart = spannableString.getSpanStart(span);
                int spanEnd = spannableString.getSpanEnd(span);

                modified.append(raw.subSequence(lastSpanEnd, spanStart));
                modified.append(String.format("<a href=\"selbezo://800/%d\">%s</a>", span.topicId,
                        raw.subSequence(spanStart, spanEnd)));

                lastSpanEnd = spanEnd;
            }

        }
        modified.append(raw.subSequence(lastSpanEnd, raw.length()));

        return modified;
    }


    /**
     * The range is widened to cover every span that getSpans returns for it, so no topic is left
     * partly deleted. For "ab#cd#ef" with a span over 2..6, removing 3..4 removes 2..6 and gives
     * "abef".
     */
    public static CharSequence removeTopicSpans(CharSequence raw, int start, int end) {
        SpannableStringBuilder modified = new SpannableStringBuilder();

        SpannableString spannableString = new SpannableString(raw);
        TopicSpan[] spans = spannableString.getSpans(start, end, TopicSpan.class);

        int newStart = start;
        int newEnd = end;
        if (spans != null && spans.length > 0) {
            for (TopicSpan span : spans) {
                int spanStart = spannableString.getSpanStart(span);
                int spanEnd = spannableString.getSpanEnd(span);

                if (spanStart < newStart) {
                    newStart = spanStart;
                }
                if (spanEnd > newEnd) {
                    newEnd = spanEnd;
                }
            }

        }

        modified.append(raw.subSequence(0, newStart));
        modified.append(raw.subSequence(newEnd, raw.length()));

        return modified;
    }

    /**
     * Each tag is preceded by a space. Null topics and topics with blank titles are skipped.
     */
    public static void appendTopics(Context context, TextView view, List<MTopic> topics) {
        if (view == null || topics == null || topics.size() == 0) {
            return;
        }

        for (MTopic topic : topics) {
            CharSequence topicSpan = createTopicSpan(context, topic);
            if (topicSpan != null) {
                view.append(" ");
                view.append(topicSpan);
            }
        }
        // Without a link movement method, the TextView would not pass taps to the spans.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Counts only spans that truly overlap the range; a span that only touches it does not count.
     * With a span over 2..6, the range 6..8 gives false.
     */
    public static boolean hasTopicSpan(CharSequence raw, int start, int end) {
        if (raw == null || end < start) {
            return false;
        }
        int intersection = 0;
        SpannableString spannableString = new SpannableString(raw);
        TopicSpan[] spans = spannableString.getSpans(start, end, TopicSpan.class);
        if (spans != null && spans.length > 0) {
            for (TopicSpan span : spans) {
                int spanStart = spannableString.getSpanStart(span);
                int spanEnd = spannableString.getSpanEnd(span);

                // Two ranges overlap unless one ends at or before the point where the other
                // starts.
                if (!(start >= spanEnd || end <= spanStart)) {
                    intersection++;
                }
            }
        }
        return intersection > 0 ? true : false;
    }

    /**
     * Holds the context and topic id it needs on click; with a null context, a tap does nothing.
     */
    public static class TopicSpan extends ClickableSpan {

        private Context context;
        private long topicId;

        public TopicSpan(Context context, long topicId) {
            this.context = context;
            this.topicId = topicId;
        }

        @Override
        public void onClick(View widget) {
            if (context != null) {
                Intent intent = new Intent(context, MTopicDetailActivity.class);
                intent.putExtra("articleGroupId", topicId);
                context.startActivity(intent);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Overrides the default link look with a fixed color and no underline.
            ds.setColor(Color.parseColor("#80C26A"));
            ds.setUnderlineText(false);
        }
    }
}
