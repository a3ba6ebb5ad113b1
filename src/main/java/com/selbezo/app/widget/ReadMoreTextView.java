/*
 * A TextView that, on the first global layout after each setText, cuts the text to the last
 * laid-out line and appends an ellipsis plus a clickable label. When ellipsize is not END, the
 * label is instead appended to the full text. setText stores the full text and raises
 * needsTruncate. The global layout listener then runs truncateText, which rewrites the text and
 * lowers the flag. A tap on the label sets clickHandled so that performClick swallows the next
 * click.
 */
package com.selbezo.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;

/**
 * A TextView that truncates its text to maxLines and appends an ellipsis and
 * a clickable label at the end. Touching the label notifies the read-more
 * listener; touches elsewhere perform the normal click.
 */
public class ReadMoreTextView extends TextView {
  /**
   * Buffer type from the last setText call.
   */
  protected TextView.BufferType bufferType;
  /**
   * Raised by every setText and cleared at the end of a truncation; while false, layout passes
   * leave the text alone.
   */
  protected boolean needsTruncate;
  /**
   * Set by the label span so the following performClick is ignored once.
   */
  protected boolean clickHandled;
  /**
   * Untruncated text from the last setText; null is stored as an empty string.
   */
  protected CharSequence fullText;
  protected int highlightColor = Color.BLUE;
  protected ReadMoreSpan readMoreSpan;
  protected String readMoreLabel;
  protected OnReadMoreClickListener readMoreListener;
  private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

  public ReadMoreTextView(Context context) {
    this(context, null);
  }

  public ReadMoreTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ReadMoreTextView);
    CharSequence s = array.getText(R.styleable.ReadMoreTextView_readMoreLabel);

    // A built-in default label is used when the attribute is absent.
    if (s != null) readMoreLabel = s.toString();
    if (readMoreLabel == null) readMoreLabel = "\u8be6\u60c5";

    highlightColor = array.getColor(R.styleable.ReadMoreTextView_readMoreHighlightColor, Color.BLUE);
    array.recycle();

    layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
      @SuppressWarnings("deprecation")
      @Override
      public void onGlobalLayout() {
        try {
          // A failed truncation is only printed, so layout carries on.
          truncateText();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    };
    getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
  }

  private void truncateText() {
    if (!needsTruncate) {
      return;
    }

    int maxLine = getMaxLinesCompat();
    Layout layout = getLayout();

    // Stops if there is no positive line limit or the text has not been laid out yet.
    if (maxLine < 1 || layout == null) {
      return;
    }

    int lineCount = getLineCount();

    StringBuilder myText = new StringBuilder(getText().toString());

    // With fewer lines than the limit nothing is cut; needsTruncate stays raised, so later layouts
    // check again.
    if (lineCount < maxLine || TextUtils.isEmpty(myText.toString())) {
      return;
    }

    TextUtils.TruncateAt ellipsize = getEllipsize();
    createSpanIfNeeded();

    if (ellipsize == TextUtils.TruncateAt.END) {
      String testText;

      testText = lineCount >= 2 ?
        myText.subSequence(layout.getLineStart(0), layout.getLineEnd(lineCount - 2)).toString() : "";

      String thirdLine = myText.subSequence(layout.getLineStart(lineCount - 1), layout.getLineEnd(lineCount - 1)).toString();
      // Drops an ellipsis already at the end of the last line so it is not doubled.
      if (thirdLine.endsWith("...")) {
        thirdLine = thirdLine.substring(0, thirdLine.length() - 3);
      }

      TextPaint paint = getPaint();
      int remaindCharCount = thirdLine.length();

      String ellipsizeText = "..." + readMoreLabel;
      float ew = paint.measureText(ellipsizeText, 0, ellipsizeText.length());
      // shorten the last line until it fits together with the ellipsis and label
      while (remaindCharCount > 0 && !(paint.measureText(thirdLine, 0, remaindCharCount) + (10 + ew) < getWidth())) {
        remaindCharCount--;
      }
      SpannableStringBuilder ssb = new SpannableStringBuilder();
      ssb.append(testText);
      // Newlines are removed so the label stays on the same line.
      ssb.append(thirdLine.substring(0, remaindCharCount).replace("\n", ""));
      ssb.append(ellipsizeText);
      // The span covers exactly the label characters at the end.
      ssb.setSpan(readMoreSpan, ssb.length() - readMoreLabel.length(), ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      // Goes through the overridden setText, so fullText becomes the shortened text and
      // needsTruncate is raised again until the last step below.
      setText(ssb);
    } else {
      // No ellipsis in this case; the label follows the full text directly.
      SpannableString ss = new SpannableString(fullText + readMoreLabel);
      ss.setSpan(readMoreSpan, ss.length() - readMoreLabel.length(), ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

      super.setText(ss, BufferType.SPANNABLE);
    }

    // LinkMovementMethod lets the ClickableSpan receive taps. A transparent highlight stops the
    // tapped label from being painted with a selection color.
    setMovementMethod(LinkMovementMethod.getInstance());
    setHighlightColor(Color.TRANSPARENT);

    needsTruncate = false;
  }

  /**
   * A single span is created lazily and reused for every truncation.
   */
  protected void createSpanIfNeeded() {
    if (readMoreSpan == null) {
      readMoreSpan = new ReadMoreSpan();
    }
  }

  @SuppressWarnings("deprecation")
  protected int getMaxLinesCompat() {
    int version = Build.VERSION.SDK_INT;
    return getMaxLines();
  }

  /**
   * After a label tap, the next click is swallowed and the flag is reset, returning false.
   */
  public boolean performClick() {
    if (!clickHandled) {
      return super.performClick();
    }
    clickHandled = false;
    return false;
  }

  public void setOnReadMoreClickListener(OnReadMoreClickListener listener) {
    this.readMoreListener = listener;
  }

  @SuppressWarnings("deprecation")
  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Removing first keeps the listener from being registered twice, since the constructor already
    // added it.
    getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
    getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
  }

  @SuppressWarnings("deprecation")
  @Override
  protected void onDetachedFromWindow() {
    getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
    super.onDetachedFromWindow();
  }

  @Override
  public void setText(CharSequence text, BufferType type) {
    // Only fullText gets the empty-string substitute; the original text, null included, still goes
    // to TextView.
    if (text == null) {
      fullText = "";
    } else {
      fullText = text;
    }

    this.bufferType = type;
    // Schedules truncation for the next global layout pass.
    needsTruncate = true;

    super.setText(text, type);
  }

  public interface OnReadMoreClickListener {
    public void onReadMoreClick(View v);
  }

  /**
   * Span over the label characters. onClick sets clickHandled before notifying the listener.
   * updateDrawState only sets the color, so the default link underline is not applied.
   */
  private class ReadMoreSpan extends ClickableSpan {
    @Override
    public void onClick(View widget) {
      clickHandled = true;
      if (readMoreListener != null) {
        readMoreListener.onReadMoreClick(widget);
      }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
      ds.setColor(highlightColor);
    }
  }
}
