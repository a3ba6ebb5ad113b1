/*
 * Wires the two buttons of the confirmation dialog shown for a download request off Wi-Fi: cancel
 * only dismisses it, while confirm opens the market through the owning panel and then dismisses
 * it.
 */
package com.duowan.groundhog.mctools.activity.switchversion;

import android.view.View;

import com.duowan.groundhog.mctools.R;
import com.selbezo.app.widget.CustomLayoutDialog;

class InstallDialogListener extends CustomLayoutDialog.DialogViewCallback {
    /**
     * Kept so the confirm button can reach openMarket on the panel that created the dialog.
     */
    final DownloadPanel outerPanel;
    final CustomLayoutDialog dialog;

    InstallDialogListener(DownloadPanel panel, CustomLayoutDialog customDialog) {
        this.outerPanel = panel;
        this.dialog = customDialog;
    }

    @Override
    public void onViewCreated(View contentView) {
        // Both views are looked up in the dialog's own content, so the cancel and confirm ids must
        // exist in that layout.
        contentView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            final InstallDialogListener listener = InstallDialogListener.this;

            @Override
            public void onClick(View view) {
                listener.dialog.dismiss();
            }
        });

        contentView.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            final InstallDialogListener listener = InstallDialogListener.this;

            @Override
            public void onClick(View view) {
                listener.outerPanel.openMarket();
                listener.dialog.dismiss();
            }
        });


    }
}
