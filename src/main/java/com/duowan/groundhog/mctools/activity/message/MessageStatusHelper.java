/*
 * Drives the loading, error and retry indicators and the long-press delete popup for message
 * screens that implement ChatHost. Each method finds views through host.findView and branches on
 * the host's class. A PrivateChatMainActivity uses one loading_view panel with a progress bar and
 * text. Other hosts use a spinning loading image, a connet_view error panel and a reflash button.
 * Retries go back to the host through stopRefresh, and a confirmed delete goes back through
 * onItemDeleted with the row position.
 */
package com.duowan.groundhog.mctools.activity.message;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.ToastUtil;

public class MessageStatusHelper {

    private ChatHost host;
    /**
     * Copied from host.getContext() in the constructor, so the host must already return a usable
     * context when the helper is built. It is used for resources, animations, inflation and
     * toasts.
     */
    private Context context;

    public MessageStatusHelper(ChatHost host) {
        this.host = host;
        this.context = host.getContext();
    }

    /**
     * The private-chat panel is shared with the error state, so this restores the progress bar and
     * the loading text that showLoadError replaces.
     */
    public void showLoading() {
        if(host!=null && host instanceof PrivateChatMainActivity){
            host.findView(R.id.loading_view).setVisibility(View.VISIBLE);
            ProgressBar pb = (ProgressBar) host.findView(R.id.loading_pb);
            pb.setVisibility(View.VISIBLE);
            TextView tv = (TextView) host.findView(R.id.loading_tv);
            tv.setText(context.getResources().getString(R.string.message_center_loading_tips));
        }else{
            View loadView = host.findView(R.id.loading);
            ImageView imageView = (ImageView) host.findView(R.id.img);
            if (loadView != null) {
                loadView.setVisibility(View.VISIBLE);
                // The animation runs on the img view, not on the container. The linear
                // interpolator keeps the rotation speed even instead of easing in and out.
                Animation anim = AnimationUtils.loadAnimation(context, R.anim.round_loading);
                LinearInterpolator lin = new LinearInterpolator();
                anim.setInterpolator(lin);
                imageView.startAnimation(anim);
            }
        }

    }

    public void hideLoading() {
        if(host!=null && host instanceof PrivateChatMainActivity){
            host.findView(R.id.loading_view).setVisibility(View.GONE);
        }else{
            View loadView = host.findView(R.id.loading);
            ImageView imageView = (ImageView) host.findView(R.id.img);
            if (loadView != null) {
                loadView.setVisibility(View.GONE);
                // Stops the spin so the hidden image does not keep animating.
                imageView.clearAnimation();
            }
        }
    }

    /**
     * Private-chat hosts get an inline message whose trailing retry text is clickable. Other hosts
     * get a toast plus the connet_view panel, whose button is wired by bindRetry.
     */
    public void showLoadError() {
        if(host!=null && host instanceof PrivateChatMainActivity){
            host.findView(R.id.loading_view).setVisibility(View.VISIBLE);
            ProgressBar pb = (ProgressBar) host.findView(R.id.loading_pb);
            pb.setVisibility(View.GONE);
            TextView tv = (TextView) host.findView(R.id.loading_tv);
            tv.setText("连接服务器失败，");
            SpannableString ss = new SpannableString("请重试");
            ClickableSpan clickSpan = new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(Color.parseColor("#80C26A"));
                    ds.setUnderlineText(true);
                }

                @Override
                public void onClick(View view) {
                    host.stopRefresh();
                }
            };
            // The span covers the whole retry string. Appending it after setText keeps the plain
            // error text in front of it.
            ss.setSpan(clickSpan, 0, "请重试".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // A transparent highlight hides the tint on tap. LinkMovementMethod is what lets the
            // TextView pass clicks to the span.
            tv.setHighlightColor(0x00000000);
            tv.append(ss);
            tv.setMovementMethod(LinkMovementMethod.getInstance());

        }else{
            ToastUtil.showToast(context.getApplicationContext(), R.string.connect_net);
            host.findView(R.id.connet_view).setVisibility(View.VISIBLE);
        }
    }

    public void hideLoadError() {
        if(host!=null && host instanceof PrivateChatMainActivity){
            host.findView(R.id.loading_view).setVisibility(View.GONE);
        }else{
            host.findView(R.id.connet_view).setVisibility(View.GONE);
        }

    }

    /**
     * Private-chat hosts need no listener here because their retry is the clickable span set in
     * showLoadError.
     */
    public void bindRetry() {
        if(host!=null && host instanceof PrivateChatMainActivity){

        }else{
            host.findView(R.id.reflash).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    host.stopRefresh();
                }
            });
        }
    }

    public void showDeletePopup(View view, final int position) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.pop_up_message_center_del, null);
        final PopupWindow popupWindow = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);

        popupWindow.setOutsideTouchable(true);
        // A background drawable is set so that touches outside the popup can dismiss it on
        // platform versions that require one for this.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        (layout.findViewById(R.id.system_msg)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.onItemDeleted(position);
                popupWindow.dismiss();
            }
        });
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // With TOP and CENTER_HORIZONTAL gravity, y counts from the window top, so location[1]
        // places the popup at the row's top edge. The two system message screens push it a further
        // 30 dp down.
        if (host != null && host instanceof SystemOfficialActivity) {
            popupWindow.showAtLocation(view, Gravity.TOP | Gravity.CENTER_HORIZONTAL, location[0], location[1] + DensityUtil.dip2px(context, 30));
        } else if (host != null && host instanceof SystemMessageActivity) {
            popupWindow.showAtLocation(view, Gravity.TOP | Gravity.CENTER_HORIZONTAL, location[0], location[1] + DensityUtil.dip2px(context, 30));
        } else {
            popupWindow.showAtLocation(view, Gravity.TOP | Gravity.CENTER_HORIZONTAL, location[0], location[1]);
        }

    }
}
