/*
 * Builds a bottom-anchored dialog from a layout each time show is called: the title row, one
 * button per item and a cancel button. At most one dialog is held; show dismisses the previous one
 * first, and dismiss clears the reference so isShowing turns false.
 */
package com.selbezo.app.widget.actionsheet;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;

/**
 * A sheet of choices that slides up from the bottom of the screen, with an optional title and a
 * cancel button.
 */
public class ActionSheet {
    private final Activity activity;
    private Dialog dialog;

    public ActionSheet(Activity activity) {
        this.activity = activity;
    }

    public void show(String[] items, ActionSheetListener.ItemCallback<Integer> callback) {
        show(null, items, callback);
    }

    /**
     * A null or empty title shows no title row.
     */
    public void show(String title, String[] items, final ActionSheetListener.ItemCallback<Integer> callback) {
        dismiss();
        View view = LayoutInflater.from(activity).inflate(R.layout.action_sheet, null);
        TextView titleView = (TextView) view.findViewById(R.id.action_sheet_title);
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }
        LinearLayout itemsLayout = (LinearLayout) view.findViewById(R.id.action_sheet_items);
        // Each button reports its position in items; tapping it does not close the sheet, so the
        // callback's owner calls dismiss.
        for (int i = 0; i < items.length; i++) {
            final int index = i;
            // Inflated against itemsLayout without attaching, so the row's layout parameters come
            // from its XML; addView attaches it below.
            Button item = (Button) LayoutInflater.from(activity).inflate(R.layout.action_sheet_item, itemsLayout, false);
            item.setText(items[i]);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.onItemSelected(index);
                    }
                }
            });
            itemsLayout.addView(item);
        }
        view.findViewById(R.id.action_sheet_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        dialog = new Dialog(activity, R.style.dialog);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        // Pinned to the bottom and stretched to the full width, with its height following the
        // content.
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A touch outside closes the dialog without clearing the dialog field, so isShowing reads
        // the dialog's own state.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
