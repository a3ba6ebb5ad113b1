/*
 * Shows a bottom-anchored menu that shares a resource as plain text or returns a report or delete
 * choice to the activity that started it. onCreate reads a ShareEntity and the feature flags from
 * the launching Intent, replaces missing values with defaults and wires every button to one shared
 * click listener. The share buttons build text from the entity's title, content and link and open
 * the system chooser. The report, link and delete buttons each finish the menu, and report and
 * delete first set a result whose "type" extra tells which was picked.
 */
package com.duowan.groundhog.mctools.share;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.model.entity.ShareEntity;
import com.selbezo.util.ToastUtil;
import com.selbezo.util.StatisticsUtil;

/**
 * 分享参数点击事件
 */
public class ShareAndMenuActivity extends Activity
{

    /**
     * Never null after onCreate: a missing or unreadable extra is replaced with an empty entity
     * whose image URL is "".
     */
    private ShareEntity shareEntity;

    private ImageView imageView;

    private String shareFilePath;

    private int requestType;

    private boolean reportEnabled;// 举报功能开关

    private boolean deleteEnabled;// 删除功能开关

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // If the layout cannot be inflated, the menu closes at once and none of the setup below
        // runs.
        try
        {
            setContentView(R.layout.dialog_resource_menu);
        } catch (Throwable e)
        {
            finish();
            return;
        }

        try
        {
            // Stretches the window across the screen and pins it to the bottom edge. Any failure
            // is ignored, so the menu still works with the default window layout.
            LayoutParams params = getWindow().getAttributes();
            params.height = LayoutParams.WRAP_CONTENT;
            params.width = LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.BOTTOM;
            getWindow().setAttributes(params);
            getWindow().setWindowAnimations(-1);
        } catch (Throwable e)
        {
        }

        // A failed cast or deserialization is treated the same as a missing extra.
        try
        {
            shareEntity = (ShareEntity) getIntent().getSerializableExtra("ShareEntity");
        } catch (Throwable e)
        {
            shareEntity = null;
        }
        if (shareEntity == null)
        {
            shareEntity = new ShareEntity();
        }
        if (shareEntity.getImgUrl() == null)
        {
            shareEntity.setImgUrl("");
        }

        // Without extras, report is shown, delete is hidden and the request type is 1.
        reportEnabled = getIntent().getBooleanExtra("report", true);
        deleteEnabled = getIntent().getBooleanExtra("delete", false);
        requestType = getIntent().getIntExtra("reqType", 1);
        shareFilePath = getIntent().getStringExtra("shareFile");

        imageView = new ImageView(ShareAndMenuActivity.this);
        // A hidden delete button is INVISIBLE and keeps its space, while a hidden report button is
        // GONE and frees its space.
        findViewById(R.id.res_delete).setVisibility(deleteEnabled ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.res_delete).setOnClickListener(clickListener);
        findViewById(R.id.res_report).setVisibility(reportEnabled ? View.VISIBLE : View.GONE);
        findViewById(R.id.res_report).setOnClickListener(clickListener);
        findViewById(R.id.share_wechat).setOnClickListener(clickListener);
        findViewById(R.id.share_pengyouquan).setOnClickListener(clickListener);
        findViewById(R.id.share_qq).setOnClickListener(clickListener);
        findViewById(R.id.share_qqzone).setOnClickListener(clickListener);
        findViewById(R.id.res_link).setOnClickListener(clickListener);
        // This view may be absent from the layout, hence the null check. When present it is always
        // hidden.
        View sharewxcircle = findViewById(R.id.share_wxcircle);
        if (sharewxcircle != null)
        {
            sharewxcircle.setVisibility(View.GONE);
        }
        // Only a URL starting with "http" (so "https" too) is loaded. The "" default set above
        // skips loading.
        if (shareEntity.getImgUrl() != null && shareEntity.getImgUrl().startsWith("http"))
        {
            try
            {
                ImageLoader.loadImage(ShareAndMenuActivity.this, shareEntity.getImgUrl(), imageView);
            } catch (Throwable e)
            {
            }
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int itemId = v.getId();
            switch (itemId)
            {
            // All four share targets run the same generic text share. None of them targets a
            // particular app.
            case R.id.share_wechat:
            case R.id.share_pengyouquan:
            case R.id.share_qq:
            case R.id.share_qqzone:
                shareText();
                break;
            // Report and delete both return RESULT_CANCELED, so only the "type" extra (2 for
            // report, 3 for delete) tells them apart.
            case R.id.res_report:
                Intent rintent = new Intent();
                rintent.putExtra("type", 2);
                setResult(RESULT_CANCELED, rintent);
                finish();
                break;
            case R.id.res_link:
                // A null entity or link copies an empty string. The menu finishes even if copying
                // or the toast fails.
                String tagUrl = shareEntity != null ? shareEntity.getTagUrl() : "";
                try
                {
                    if (tagUrl == null)
                    {
                        tagUrl = "";
                    }
                    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("mctools", tagUrl));
                    ToastUtil.showToast(ShareAndMenuActivity.this, getResources().getString(R.string.comment_copy_success));
                } catch (Throwable e)
                {
                }
                finish();
                break;
            case R.id.res_delete:
                Intent dintent = new Intent();
                dintent.putExtra("type", 3);
                setResult(RESULT_CANCELED, dintent);
                finish();
                break;
            default:
                break;
            }

        }
    };

    /**
     * Joins the non-empty parts of title, content and link with newlines. For example, title "A",
     * no content and link "u" give "A\nu", and the fixed fallback text is used only when all three
     * are empty.
     */
    private void shareText()
    {
        final String title = shareEntity != null && shareEntity.getTitle() != null ? shareEntity.getTitle() : "";
        final String tagUrl = shareEntity != null && shareEntity.getTagUrl() != null ? shareEntity.getTagUrl() : "";
        final String shareContent = shareEntity != null && shareEntity.getContent() != null ? shareEntity.getContent()
                : "";
        StringBuilder sb = new StringBuilder();
        if (title.length() > 0)
        {
            sb.append(title);
        }
        if (shareContent.length() > 0)
        {
            if (sb.length() > 0)
            {
                sb.append('\n');
            }
            sb.append(shareContent);
        }
        if (tagUrl.length() > 0)
        {
            if (sb.length() > 0)
            {
                sb.append('\n');
            }
            sb.append(tagUrl);
        }
        if (sb.length() == 0)
        {
            sb.append("\u5206\u4eab");
        }
        Context context = ShareAndMenuActivity.this;
        // If no activity can take the chooser, the exception shows a toast instead. A failure of
        // the toast itself is swallowed.
        try
        {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
            context.startActivity(Intent.createChooser(intent, "\u5206\u4eab\u7ed9\u597d\u53cb"));
            // Logged as soon as the chooser opens, before the user picks a target or completes a
            // share.
            StatisticsUtil.logEvent(context, "share_success", (String) null);
        } catch (Throwable e)
        {
            try
            {
                ToastUtil.showToast(context, "\u6ca1\u6709\u53ef\u7528\u7684\u5206\u4eab\u65b9\u5f0f");
            } catch (Throwable ex)
            {
            }
        }
        // The menu is finished through the handler, whether the chooser opened or not.
        finishHandler.sendEmptyMessageDelayed(500, 1);
    }

    // Closes the menu shortly after the share chooser is shown
    Handler finishHandler = new Handler()
    {
        // Finishes on any message it receives, without checking the message code.
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            finish();
        }
    };
}
