/*
 * Builds a TextView's text as a nickname followed by small inline icons, each shown by an image
 * span on the second of two appended spaces. Local drawables (gender, VIP) are decoded, optionally
 * scaled and appended at once. Remote icons (grade, medals, numbered huizhang entries, auth image)
 * are gathered into an ordered URL list and loaded by one AsyncTask per call, which appends them
 * in list order when it finishes. Static maps keyed by the view's hashCode track the pending task
 * per view. A custom movement method routes taps on those spans to their listeners.
 */
package com.duowan.groundhog.mctools.activity.user;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.util.DensityUtil;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.widget.TagImageSpan;
import com.selbezo.base.Engine;
import com.selbezo.model.entity.loginentity.Medal;
import com.selbezo.model.entity.loginentity.UserInfo;
import com.selbezo.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Renders user badge icons (grade, medals, gender, VIP, auth, huizhang) as inline image spans in a TextView.
 */
public class UserBadgeRenderer {
    /**
     * Hash codes of views with an icon load in flight. An entry is added in onPreExecute and
     * removed, together with its pendingTasks entry, only by the task still registered for that
     * view.
     */
    private static ArrayList<Integer> pendingViewHashes = new ArrayList<Integer>();

    /**
     * Newest pending task per view hash. put returns the task it replaces so that task can be
     * cancelled. It is only touched from onPreExecute, onPostExecute and onCancelled, which
     * AsyncTask runs on the UI thread.
     */
    private static Map<Integer, AsyncTask<Void, Void, Map<String, Bitmap>>> pendingTasks = new HashMap<Integer, AsyncTask<Void, Void, Map<String, Bitmap>>>();

    /**
     * Taken once when the class loads; every icon load in this class runs on it through
     * executeOnExecutor.
     */
    private static ExecutorService executor = Engine.getInstance().getExecutor();

    /**
     * Cached pixel size of a 20dp icon; 0 means not computed yet.
     */
    private static int iconSizePx = 0;

    /**
     * Converts 20dp to pixels using the first Context seen and reuses that value afterwards.
     * Default overloads pass width 0 with this as the height, so their remote icons take the
     * scaled path.
     */
    private static int getIconSize(Context ctx) {
        if (iconSizePx <= 0) {
            iconSizePx = DensityUtil.dipToPx(ctx, 20.0F);
        }
        return iconSizePx;
    }

    /**
     * Async helper: loads bitmaps for given URLs and appends them as spans to the provided TextView.
     */
    private static void appendIconsAsync(final Context context, final TextView textView, final List<String> iconUrls, final int width, final int height, final TagImageSpan.TagClickListener clickListener) {
        // The result map is a LinkedHashMap from URL to bitmap, so icons are appended in the order
        // of iconUrls. A URL whose load fails is simply absent.
        AsyncTask<Void, Void, Map<String, Bitmap>> task = new AsyncTask<Void, Void, Map<String, Bitmap>>() {
            @Override
            protected void onPreExecute() {
                // Only one icon load per TextView may be pending at a time. The view is keyed by
                // its hashCode, and a newer request for the same view cancels the older one, so
                // only the newest request's icons are appended.
                Integer viewHashCode = textView.hashCode();
                if (!pendingViewHashes.contains(viewHashCode)) {
                    pendingViewHashes.add(viewHashCode);
                }
                AsyncTask<Void, Void, Map<String, Bitmap>> previous = pendingTasks.put(viewHashCode, this);
                if (previous != null) {
                    previous.cancel(true);
                }
            }

            @Override
            public Map<String, Bitmap> doInBackground(Void... params) {
                // Null or empty input yields null, which onPostExecute treats as nothing to
                // append; the bookkeeping is still cleared there.
                if (context == null || textView == null || iconUrls == null || iconUrls.size() <= 0) {
                    return null;
                }
                LinkedHashMap<String, Bitmap> bitmapList = new LinkedHashMap<String, Bitmap>();
                for (String url : iconUrls) {
                    // Checked before each URL so a cancelled task stops between loads. After
                    // cancellation AsyncTask calls onCancelled instead of onPostExecute.
                    if (isCancelled()) {
                        return null;
                    }
                    // Negative sizes count as 0. If both are 0 the bitmap loads at its natural
                    // size; otherwise loadScaledBitmap receives the width and height as passed.
                    // Example: width 0 with height 60 takes the scaled branch.
                    int ow = width < 0 ? 0 : width;
                    int oh = height < 0 ? 0 : height;
                    if (ow <= 0 && oh <= 0) {
                        try {
                            Bitmap bitmap = ImageLoader.loadBitmap(context, url, true);
                            if (bitmap != null) {
                                bitmapList.put(url, bitmap);
                            }
                        } catch (IllegalArgumentException e) {
                            // An IllegalArgumentException from the unscaled load skips only that
                            // URL; the loop continues with the next one.
                            e.printStackTrace();
                        }
                    } else {
                        Bitmap bitmap = ImageLoader.loadScaledBitmap(context, url, true, width, height);
                        if (bitmap != null) {
                            bitmapList.put(url, bitmap);
                        }
                    }
                }
                return bitmapList;
            }

            @Override
            public void onPostExecute(Map<String, Bitmap> results) {
                // Runs on the UI thread. Each bitmap becomes its own two-space SpannableString
                // appended to the current text, so any setText must happen before the task
                // finishes or the icons are lost.
                if (results != null && results.size() > 0) {
                    for (Map.Entry<String, Bitmap> item : results.entrySet()) {
                        TagImageSpan span = new TagImageSpan(context, item.getValue());
                        // The URL becomes the span's tag, so a shared click listener can tell
                        // which icon was tapped.
                        span.setTag(new String(item.getKey()));
                        if (clickListener != null) {
                            span.setOnTagClickListener(clickListener);
                        }
                        SpannableString ss = new SpannableString("  ");
                        // The span covers only index 1 to 2, so the first space stays as a gap
                        // before the icon.
                        ss.setSpan(span, 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        textView.append(ss);
                    }
                }
                // Only the task still registered for this view clears the entries. A task replaced
                // by a newer request leaves the newer registration in place.
                if (pendingTasks.get(Integer.valueOf(textView.hashCode())) == this) {
                    pendingTasks.remove(Integer.valueOf(textView.hashCode()));
                    pendingViewHashes.remove(Integer.valueOf(textView.hashCode()));
                }
            }

            @Override
            protected void onCancelled(Map<String, Bitmap> results) {
                // Same guarded cleanup for the cancelled path. When an older task is cancelled by
                // a newer one, get returns the newer task, so nothing is removed here.
                if (pendingTasks.get(Integer.valueOf(textView.hashCode())) == this) {
                    pendingTasks.remove(Integer.valueOf(textView.hashCode()));
                    pendingViewHashes.remove(Integer.valueOf(textView.hashCode()));
                }
            }
        };
        // executeOnExecutor runs onPreExecute on the calling thread before it returns. The
        // registration and the cancel of the older task for this view are therefore done when this
        // method returns.
        task.executeOnExecutor(executor);
    }

    /**
     * Decodes the boy drawable when getSex() is 1 and the girl drawable for any other value. The
     * icon is appended at once, with no tag and no listener.
     */
    public static void appendGenderIcon(final Context context, final TextView textView, UserInfo userInfo, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), userInfo.getSex() == 1 ? R.drawable.boy : R.drawable.girl);
        int ow = width < 0 ? 0 : width;
        int oh = height < 0 ? 0 : height;
        if (ow > 0 || oh > 0) {
            // uniform scale; a given height takes precedence over width
            float scale = 1.0f;
            // Example: a 40x40 bitmap with width 30 and height 20 first gets scale 0.75. Height
            // then overrides it with 0.5, giving 20x20.
            if (ow > 0) {
                scale = ow * 1.0f / bitmap.getWidth();
            }
            if (oh > 0) {
                scale = oh * 1.0f / bitmap.getHeight();
            }
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // The decoded original is recycled and replaced by the scaled copy.
            bitmap.recycle();
            bitmap = resizeBmp;
        }
        TagImageSpan span = new TagImageSpan(context, bitmap);
        SpannableString ss = new SpannableString("  ");
        ss.setSpan(span, 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.append(ss);
    }

    /**
     * Works like appendGenderIcon, but tags the span with a fixed string so the listener can tell
     * this icon apart from the URL-tagged ones. Callers in this class pass 0,0, so the drawable
     * keeps its natural size.
     */
    public static void appendVipIcon(final Context context, final TextView textView, int width, int height, final TagImageSpan.TagClickListener clickListener) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.vip_icon_big);
        int ow = width < 0 ? 0 : width;
        int oh = height < 0 ? 0 : height;
        if (ow > 0 || oh > 0) {
            // uniform scale; a given height takes precedence over width
            float scale = 1.0f;
            if (ow > 0) {
                scale = ow * 1.0f / bitmap.getWidth();
            }
            if (oh > 0) {
                scale = oh * 1.0f / bitmap.getHeight();
            }
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            bitmap.recycle();
            bitmap = resizeBmp;
        }
        TagImageSpan span = new TagImageSpan(context, bitmap);
        span.setTag("vip_icon_big");
        if (clickListener != null) {
            span.setOnTagClickListener(clickListener);
        }
        SpannableString ss = new SpannableString("  ");
        ss.setSpan(span, 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.append(ss);
    }

    /**
     * Append user badges (grade icon + huizhang icons) to the PROVIDED TextView if values present.
     */
    public static void appendUserBadges(final Context context, final TextView textView, final UserInfo userInfo, final TagImageSpan.TagClickListener clickListener) {
        // Default sizing is width 0 and height 20dp via getIconSize, with huizhang icons included.
        appendUserBadges(context, textView, userInfo, 0, getIconSize(context), clickListener, true);
    }

    /**
     * Append user badges with control over Huizhang icon visibility.
     */
    public static void appendUserBadges(final Context context, final TextView textView, final UserInfo userInfo, final TagImageSpan.TagClickListener clickListener, boolean showHuizhang) {
        appendUserBadges(context, textView, userInfo, 0, getIconSize(context), clickListener, showHuizhang);
    }

    /**
     * Append user badges (grade icon + huizhang icons) to the PROVIDED TextView with explicit size.
     */
    public static void appendUserBadges(final Context context, final TextView textView, final UserInfo userInfo, int width, int height, final TagImageSpan.TagClickListener clickListener) {
        appendUserBadges(context, textView, userInfo, width, height, clickListener, true);
    }

    /**
     * Append user badges with explicit size and control over Huizhang icon visibility.
     */
    public static void appendUserBadges(final Context context, final TextView textView, final UserInfo userInfo, int width, int height, final TagImageSpan.TagClickListener clickListener, boolean showHuizhang) {
        if (textView == null || userInfo == null) {
            return;
        }
        // The grade icon goes first, then the huizhang icons. If the list stays empty, no task
        // starts and any task already pending for this view is left running.
        ArrayList<String> iconPathList = new ArrayList<String>();
        if (userInfo.gradeScore != null && !StringUtil.isBlank(userInfo.gradeScore.icon)) {
            iconPathList.add(userInfo.gradeScore.icon);
        }
        if (showHuizhang) {
            addHuizhangIcons(userInfo, iconPathList);
        }
        if (iconPathList.size() > 0) {
            appendIconsAsync(context, textView, iconPathList, width, height, clickListener);
        }
    }

    /**
     * Append medal icons and huizhang icons to the PROVIDED TextView.
     */
    public static void appendMedalIcons(final Context context, final TextView textView, final UserInfo userInfo, final TagImageSpan.TagClickListener clickListener) {
        appendMedalIcons(context, textView, userInfo, 0, getIconSize(context), clickListener);
    }

    /**
     * Append medal icons and huizhang icons to the PROVIDED TextView with explicit size.
     */
    public static void appendMedalIcons(final Context context, final TextView textView, final UserInfo userInfo, int width, int height, final TagImageSpan.TagClickListener clickListener) {
        appendMedalIcons(context, textView, userInfo, width, height, clickListener, true);
    }

    /**
     * Medal icons come in the order of userInfo.medals with blank URLs skipped, followed by the
     * huizhang icons, all in one async load.
     */
    private static void appendMedalIcons(final Context context, final TextView textView, final UserInfo userInfo, int width, int height, final TagImageSpan.TagClickListener clickListener, boolean showHuizhang) {
        if (textView == null || userInfo == null) {
            return;
        }
        ArrayList<String> iconPathList = new ArrayList<String>();
        if (userInfo.medals != null && userInfo.medals.size() > 0) {
            for (Medal medal : userInfo.medals) {
                if (!StringUtil.isBlank(medal.iconUrl)) {
                    iconPathList.add(medal.iconUrl);
                }
            }
        }
        if (showHuizhang) {
            addHuizhangIcons(userInfo, iconPathList);
        }
        if (iconPathList.size() > 0) {
            appendIconsAsync(context, textView, iconPathList, width, height, clickListener);
        }
    }

    /**
     * Append grade, medal and huizhang icons to the PROVIDED TextView if present.
     */
    public static void appendGradeAndMedalIcons(final Context context, final TextView textView, final UserInfo userInfo, final TagImageSpan.TagClickListener clickListener) {
        appendGradeAndMedalIcons(context, textView, userInfo, 0, getIconSize(context), clickListener);
    }

    /**
     * Append grade, medal and huizhang icons to the PROVIDED TextView with explicit size.
     */
    public static void appendGradeAndMedalIcons(final Context context, final TextView textView, final UserInfo userInfo, int width, int height, final TagImageSpan.TagClickListener clickListener) {
        appendGradeAndMedalIcons(context, textView, userInfo, width, height, clickListener, true);
    }

    /**
     * Grade, then medals, then huizhang go into one list. A single task therefore appends them all
     * in that order, and a later call for the same view cancels all of them together.
     */
    private static void appendGradeAndMedalIcons(final Context context, final TextView textView, final UserInfo userInfo, int width, int height, final TagImageSpan.TagClickListener clickListener, boolean showHuizhang) {
        if (textView == null || userInfo == null) {
            return;
        }
        ArrayList<String> iconPathList = new ArrayList<String>();
        // grade
        if (userInfo.gradeScore != null && !StringUtil.isBlank(userInfo.gradeScore.icon)) {
            iconPathList.add(userInfo.gradeScore.icon);
        }
        // medals
        if (userInfo.medals != null && userInfo.medals.size() > 0) {
            for (Medal medal : userInfo.medals) {
                if (!StringUtil.isBlank(medal.iconUrl)) {
                    iconPathList.add(medal.iconUrl);
                }
            }
        }
        if (showHuizhang) {
            addHuizhangIcons(userInfo, iconPathList);
        }
        if (iconPathList.size() > 0) {
            appendIconsAsync(context, textView, iconPathList, width, height, clickListener);
        }
    }

    /**
     * Convenience: set nickname text with optional badges and gender icon.
     */
    public static void setNicknameWithBadges(final Context context, final TextView textView, final UserInfo userInfo, boolean showVipIcon, boolean showGenderIcon, boolean showGradeMedalIcons, boolean clickableIcons, final TagImageSpan.TagClickListener clickListener) {
        setNicknameWithBadges(context, textView, userInfo, showVipIcon, showGenderIcon, showGradeMedalIcons, clickableIcons, clickListener, true);
    }

    /**
     * Convenience: set nickname text with optional badges, gender icon, and Huizhang icon visibility.
     */
    public static void setNicknameWithBadges(final Context context, final TextView textView, final UserInfo userInfo, boolean showVipIcon, boolean showGenderIcon, boolean showGradeMedalIcons, boolean clickableIcons, final TagImageSpan.TagClickListener clickListener, boolean showHuizhang) {
        // Order matters: setText replaces the old text, the VIP and gender spans are appended at
        // once, and remote icons are appended later at the end of the text.
        if (textView == null || userInfo == null) {
            return;
        }
        if (showVipIcon) {
            // nickname in vip color
            textView.setTextColor(0xFFF63D18);
            textView.setText(userInfo.getNickName());
            // vip icon
            appendVipIcon(context, textView, 0, 0, clickListener);
        } else {
            textView.setText(userInfo.getNickName());
            textView.setTextColor(0xFF724719);
        }
        // gender icon
        if (showGenderIcon) {
            appendGenderIcon(context, textView, userInfo, 0, 0);
        }
        // grade and medal
        if (showGradeMedalIcons && clickableIcons) {
            appendGradeAndMedalIcons(context, textView, userInfo, 0, getIconSize(context), clickListener, showHuizhang);
        } else if (showGradeMedalIcons) {
            appendUserBadges(context, textView, userInfo, clickListener, showHuizhang);
        } else if (clickableIcons) {
            appendMedalIcons(context, textView, userInfo, 0, getIconSize(context), clickListener, showHuizhang);
        }
        // The custom movement method is installed only when a listener exists and a tappable icon
        // may have been added. Long click is turned off in the same case.
        if ((showVipIcon || showGradeMedalIcons || clickableIcons) && clickListener != null) {
            setClickableMovement(textView);
            textView.setLongClickable(false);
        }
        // Add Huizhang icons separately if not already shown
        if (showHuizhang && !showGradeMedalIcons && !clickableIcons) {
            appendHuizhangIcons(context, textView, userInfo, clickListener);
        }
    }

    /**
     * Set simple name text with optional vip icon.
     */
    public static void setNameText(final Context context, final TextView textView, String userName, boolean showVipIcon, final TagImageSpan.TagClickListener clickListener) {
        // A null name leaves the view unchanged. Otherwise the text is set first and the VIP icon
        // is appended after it, so the icon follows the name.
        if (textView == null || userName == null) {
            return;
        }
        textView.setText(userName);
        if (showVipIcon) {
            textView.setTextColor(0xFFF63D18);
            appendVipIcon(context, textView, 0, 0, clickListener);
        } else {
            textView.setTextColor(0xFF724719);
        }
    }

    /**
     * Convenience: set nickname text with optional badges and gender icon; the second TextView is not used.
     */
    public static void setNicknameStyled(final Context context, final TextView textView, final TextView styledTextView, final UserInfo userInfo, boolean showVipIcon, boolean showGenderIcon, boolean showGradeMedalIcons, boolean clickableIcons, final TagImageSpan.TagClickListener clickListener) {
        // Unlike setNicknameWithBadges, it uses the default-size overloads, which always include
        // huizhang icons.
        if (textView == null || userInfo == null) {
            return;
        }
        if (showVipIcon) {
            textView.setTextColor(0xFFF63D18);
            textView.setText(userInfo.getNickName());
            appendVipIcon(context, textView, 0, 0, clickListener);
        } else {
            textView.setText(userInfo.getNickName());
            textView.setTextColor(0xFF724719);
        }
        if (showGenderIcon) {
            appendGenderIcon(context, textView, userInfo, 0, 0);
        }
        if (showGradeMedalIcons && clickableIcons) {
            appendGradeAndMedalIcons(context, textView, userInfo, clickListener);
        } else if (showGradeMedalIcons) {
            appendUserBadges(context, textView, userInfo, clickListener);
        } else if (clickableIcons) {
            appendMedalIcons(context, textView, userInfo, clickListener);
        }
        // Here a VIP icon alone does not install the movement method, and long click is left as it
        // is.
        if ((showGradeMedalIcons || clickableIcons) && clickListener != null) {
            setClickableMovement(textView);
        }
        
        // Huizhang icons are appended whenever neither grade nor medal icons were requested; no
        // flag controls this case.
        if (!showGradeMedalIcons && !clickableIcons) {
            appendHuizhangIcons(context, textView, userInfo, clickListener);
        }
    }

    /**
     * Splits the comma-separated huizhang string and trims each part. Empty or non-numeric parts
     * are skipped, only numbers 1 to 59 are kept, and duplicates are kept. Example: " 3, ,x,60,3"
     * adds the URL for 3 twice and nothing else.
     */
    private static void addHuizhangIcons(UserInfo userInfo, List<String> iconPathList) {
        if (userInfo != null && userInfo.huizhang != null) {
            String[] parts = userInfo.huizhang.split(",");
            for (String part : parts) {
                String trimmed = part.trim();
                if (trimmed.length() == 0)
                    continue;
                try {
                    int num = Integer.parseInt(trimmed);
                    if (num >= 1 && num <= 59) {
                        iconPathList.add("https://cdn.example/images/huizhang/" + num + ".png");
                    }
                } catch (NumberFormatException e) {
                }
            }
        }
    }

    /**
     * Loads only the huizhang icons at the default 20dp height.
     */
    private static void appendHuizhangIcons(final Context context, final TextView textView, final UserInfo userInfo, final TagImageSpan.TagClickListener clickListener) {
        if (textView == null || userInfo == null) {
            return;
        }
        ArrayList<String> iconPathList = new ArrayList<String>();
        addHuizhangIcons(userInfo, iconPathList);
        if (iconPathList.size() > 0) {
            appendIconsAsync(context, textView, iconPathList, 0, getIconSize(context), clickListener);
        }
    }

    /**
     * The auth image comes first when userAuthStatus > 0 and its URL is not blank, then the
     * huizhang icons. No listener is attached, so these spans have no click listener.
     */
    public static void appendAuthIcon(final Context context, final TextView textView, UserInfo userInfo) {
        if (textView == null || userInfo == null) {
            return;
        }
        ArrayList<String> iconPathList = new ArrayList<String>();
        if (userInfo.userAuthStatus > 0 && !StringUtil.isBlank(userInfo.authTypeImgUrl)) {
            iconPathList.add(userInfo.authTypeImgUrl);
        }
        addHuizhangIcons(userInfo, iconPathList);
        if (iconPathList.size() > 0) {
            appendIconsAsync(context, textView, iconPathList, 0, getIconSize(context), null);
        }
    }

    /**
     * Once installed, taps on both ClickableSpan and TagImageSpan reach their handlers through
     * this shared instance.
     */
    private static void setClickableMovement(TextView tv) {
        tv.setMovementMethod(SpanLinkMovement.getInstance());
    }

    /**
     * Extends LinkMovementMethod so taps on TagImageSpan icons are dispatched as well as taps on
     * ordinary ClickableSpans.
     */
    public static class SpanLinkMovement extends LinkMovementMethod {
        /**
         * One shared instance, created lazily on the first getInstance call.
         */
        private static SpanLinkMovement instance;

        public static MovementMethod getInstance() {
            if (instance == null)
                instance = new SpanLinkMovement();
            return instance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            // Only DOWN and UP are inspected here; every other action, and any touch on no span,
            // goes on to LinkMovementMethod.
            int action = event.getAction();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                // Converts the touch point from view coordinates to layout coordinates: subtract
                // the total padding, then add the scroll. Example: x 50 with left padding 10 and
                // scrollX 0 gives layout x 40.
                int x = (int) event.getX();
                int y = (int) event.getY();
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();
                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                // The character offset under the touch point on that line; spans covering that
                // offset are the tap's target.
                int off = layout.getOffsetForHorizontal(line, x);

                // A ClickableSpan at the offset wins over a TagImageSpan at the same offset, and
                // only the first span of each kind is used.
                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
                TagImageSpan[] tagSpans = buffer.getSpans(off, off, TagImageSpan.class);
                if (link.length != 0) {
                    // DOWN selects the span's range, UP fires its click, and true is returned so
                    // the event is consumed.
                    if (action == MotionEvent.ACTION_UP) {
                        link[0].onClick(widget);
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
                    }
                    return true;
                } else if (tagSpans.length != 0) {
                    // Same DOWN/UP handling for icon spans, with dispatchClick instead of onClick.
                    if (action == MotionEvent.ACTION_UP) {
                        tagSpans[0].dispatchClick(widget);
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        Selection.setSelection(buffer, buffer.getSpanStart(tagSpans[0]), buffer.getSpanEnd(tagSpans[0]));
                    }
                    return true;
                } else {
                    // A touch on no span clears any earlier selection before the event goes to the
                    // superclass.
                    Selection.removeSelection(buffer);
                }
            }
            return super.onTouchEvent(widget, buffer, event);
        }

    }
}
