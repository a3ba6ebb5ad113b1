/*
 * A dialog anchored to the bottom of the screen that shows a video's title, an optional definition
 * label and action buttons. All three buttons share one click listener, which forwards the clicked
 * view's id to the listener given to setMenuListener. The caller therefore decides what each id
 * means and must set a listener before the dialog can be clicked. Which buttons appear depends
 * only on whether setInfo receives a non-blank definition.
 */
package com.duowan.groundhog.mctools.activity.web.service;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.pesdk.util.LauncherMiscUtil;
import com.selbezo.util.StringUtil;

public class VideoMenuDialog extends Dialog {

    private Button deleteButton, renameButton, exportButton;
    private TextView titleText;
    private TextView sizeText;
    private TextView definitionText;
    private View renameLine, exportLine;
    private Context context;
    private OnMenuClickListener menuListener;
    /**
     * Calls menuListener without a null check, so setMenuListener must be called before the first
     * click.
     */
    View.OnClickListener clickListener  = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            menuListener.onMenuItemClick(v.getId());
        }
    };

    public interface OnMenuClickListener {
        public void onMenuItemClick(int viewId);
    }

    public VideoMenuDialog(Context context) {
        // The content view is set before the window attributes and view lookups, since bindViews
        // needs the inflated layout.
        super(context, R.style.Translucent_dialog);
        this.context = context;
        setContentView(R.layout.video_menue_layout);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Anchors the dialog to the bottom edge at full width and wraps its height to the content.
        lp.gravity = Gravity.BOTTOM;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.windowAnimations = R.style.res_menue_dialog;
        getWindow().setAttributes(lp);
        bindViews();

    }

    public void bindViews() {
        titleText = (TextView) findViewById(R.id.tv_title);
        sizeText = (TextView) findViewById(R.id.tv_size);
        definitionText = (TextView) findViewById(R.id.tv_hd);
        deleteButton = (Button) findViewById(R.id.btn_delt);
        renameButton = (Button) findViewById(R.id.btn_rename);
        exportButton = (Button) findViewById(R.id.btn_export);
        renameLine = findViewById(R.id.line_rename);
        exportLine = findViewById(R.id.line_export);
        deleteButton.setOnClickListener(clickListener);
        renameButton.setOnClickListener(clickListener);
        exportButton.setOnClickListener(clickListener);
    }

    public void setMenuListener(OnMenuClickListener menuListener) {
        this.menuListener = menuListener;
    }

    public void setInfoWithBytes(String title, long bytes, String definition) {
        // The byte count is passed to the formatter as a decimal string.
        String sizeString = LauncherMiscUtil.getFileSizeWithByte(context, String.valueOf(bytes));
        setInfo(title, sizeString, definition);
    }

    public void setInfo(String title, String size, String definition) {
        titleText.setText(title);
        sizeText.setText(size);
        // The size text is filled in but kept hidden whichever branch runs below.
        sizeText.setVisibility(View.GONE);
        // With a blank definition only the delete button stays visible. The rename button is shown
        // only when a definition is given.
        if (!StringUtil.isBlank(definition)) {
            definitionText.setText("分辨率：" + definition);
            definitionText.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            renameButton.setVisibility(View.VISIBLE);
            exportButton.setVisibility(View.VISIBLE);
            renameLine.setVisibility(View.VISIBLE);
            exportLine.setVisibility(View.VISIBLE);
        } else {
            definitionText.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
            exportButton.setVisibility(View.GONE);
            renameButton.setVisibility(View.GONE);
            renameLine.setVisibility(View.GONE);
            exportLine.setVisibility(View.GONE);
        }
    }
}
