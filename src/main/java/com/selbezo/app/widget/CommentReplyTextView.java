/*
 * A TextView that shows a comment as name, then 回复 and the reply name, then ":" and the content.
 * Each nickname is a clickable span that reports its user id and name to a listener. bindComment
 * rebuilds the text each time. onTouchEvent maps a touch to a character offset and fires the span
 * under it. The nickname color and size start as the view's own text color and size.
 */
package com.selbezo.app.widget;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class CommentReplyTextView extends TextView {
    private OnNicknameClickListener nicknameClickListener;
    /**
     * Every NicknameSpan reads this when it is drawn. The setters don't redraw, so changes appear
     * on the next draw.
     */
    private int nicknameColor;
    private float nicknameTextSize;

    public CommentReplyTextView(Context context) {
        super(context);
        initNicknameStyle();
    }

    public CommentReplyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initNicknameStyle();
    }

    private void initNicknameStyle() {
        nicknameColor = this.getTextColors().getDefaultColor();
        nicknameTextSize = this.getTextSize();
    }

    public void bindComment(long userId, String userName, long replyUserId, String replyUserName, String content) {
        // Clears the old text so that repeated binds don't append to it.
        this.setText(null);
        // Null or blank parts are skipped. With no reply name the text is just name:content, and
        // 回复 appears only when a reply name is present.
        if(userName != null && userName.trim().length() > 0) {
            SpannableString ss = new SpannableString(userName);
            // EXCLUSIVE_EXCLUSIVE stops the span from growing over text appended right after the
            // name.
            ss.setSpan(new NicknameSpan(userId, userName), 0, userName.length(),  Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            this.append(ss);
        }
        if(replyUserName != null && replyUserName.trim().length() > 0) {
            this.append("回复");
            SpannableString ss = new SpannableString(replyUserName);
            ss.setSpan(new NicknameSpan(replyUserId, replyUserName), 0, replyUserName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            this.append(ss);
        }
        if(content != null && content.trim().length() > 0) {
            this.append(":" + content);
        }
    }

    @Override
    public boolean hasFocusable() {
        // Always reports no focusable content, so parents treat the view as not focusable even
        // though its spans are clickable.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                // Removes padding and adds scroll to turn the touch point into layout coordinates,
                // which then give a line and a character offset.
                int x = (int) event.getX();
                int y = (int) event.getY();
                x -= this.getTotalPaddingLeft();
                y -= this.getTotalPaddingTop();
                x += this.getScrollX();
                y += this.getScrollY();
                Layout layout = this.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);
                Spannable buffer = Spannable.Factory.getInstance().newSpannable(this.getText());
                // Only spans that cover that offset are returned, and only the first one is used.
                ClickableSpan[] links = buffer.getSpans(off, off,
                        ClickableSpan.class);
                if (links.length != 0) {
                    // The click fires on ACTION_UP, while ACTION_DOWN only selects the span's
                    // range. Returning true for the down event keeps the matching up event coming
                    // to this view.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        links[0].onClick(this);
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
                    }
                    ret = true;
                } else {
                    Selection.removeSelection(buffer);
                    // Touches outside any nickname, and all other actions, return false so the
                    // parent can handle them.
                    ret = false;
                }
                break;
        }
        return ret;
    }

    public void setNicknameColor(int nicknameColor) {
        this.nicknameColor = nicknameColor;
    }

    public void setNicknameTextSize(float nicknameTextSize) {
        this.nicknameTextSize = nicknameTextSize;
    }

    public void setOnNicknameClickListener(OnNicknameClickListener listener) {
        this.nicknameClickListener = listener;
    }

    public interface OnNicknameClickListener {
        public void onNicknameClick(long userId, String nickname);
    }

    private class NicknameSpan extends ClickableSpan {
        private long userId;
        private String nickname;

        public NicknameSpan(long userId, String nickname) {
            this.userId = userId;
            this.nickname = nickname;
        }

        @Override
        public void onClick(View widget) {
            if(nicknameClickListener != null) {
                nicknameClickListener.onNicknameClick(userId, nickname);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Replaces the default link look of ClickableSpan with the nickname color and size and
            // no underline.
            ds.setColor(nicknameColor);
            ds.setTextSize(nicknameTextSize);
            ds.setUnderlineText(false);
        }
    }
}
