/*
 * Screen for three video options kept in VideoDefinitionPrefs: download definition, storage
 * location and auto play. Tapping the definition or storage row opens a dialog of radio buttons,
 * and a click on any button saves the choice, updates the row's text and dismisses the dialog.
 * Both onCreate and the storage dialog treat external storage as off whenever StorageUtils reports
 * no writable volume. Saving external without one falls back to internal with a toast. The
 * auto-play switch writes to preferences on each change.
 */
package com.duowan.groundhog.mctools.activity.setting;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.app.util.StorageUtils;
import com.selbezo.app.widget.WiperSwitch;
import com.selbezo.util.AppPreferences.VideoDefinitionPrefs;
import com.selbezo.util.ToastUtil;

public class VideoDownloadSettings extends BaseActionBarActivity implements OnClickListener {

    private TextView definitionView;
    private TextView storageView;
    private WiperSwitch autoPlaySwitch;

    /**
     * Pre-checks a radio button by comparing the saved definition, then gives all four buttons one
     * listener that saves and dismisses.
     */
    private void showDefinitionDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_video_settings, null);
        // show() returns the dialog, which the listener below keeps so it can dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).show();
        dialog.setCanceledOnTouchOutside(true);
        RadioGroup rg = (RadioGroup) view.findViewById(R.id.radio_group);
        String chossedDefinition = VideoDefinitionPrefs.getDownloadDefinition(this, "");
        if (chossedDefinition.equals("")) {
            rg.check(R.id.radio_flow);
        } else if (chossedDefinition.equals("")) {
            rg.check(R.id.radio_standard);
        } else if (chossedDefinition.equals("")) {
            rg.check(R.id.radio_high);
        } else if (chossedDefinition.equals("")) {
            rg.check(R.id.radio_original);
        }
        VideoDownloadSettings activity = this;
        // Clicks are handled on each button rather than through the group's change listener, so
        // tapping the already checked button still saves and closes.
        View.OnClickListener l = new OnClickListener() {
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.radio_flow:
                        activity.saveDefinition("");
                        break;
                    case R.id.radio_standard:
                        activity.saveDefinition("");
                        break;
                    case R.id.radio_high:
                        activity.saveDefinition("");
                        break;
                    case R.id.radio_original:
                        activity.saveDefinition("");
                        break;

                    default:
                        break;
                }
                dialog.dismiss();
            }
        };
        view.findViewById(R.id.radio_original).setOnClickListener(l);
        view.findViewById(R.id.radio_high).setOnClickListener(l);
        view.findViewById(R.id.radio_standard).setOnClickListener(l);
        view.findViewById(R.id.radio_flow).setOnClickListener(l);
    }

    /**
     * Saves first, then shows the same value in the row.
     */
    private void saveDefinition(String d) {
        VideoDefinitionPrefs.setDownloadDefinition(this, d);
        definitionView.setText(d);
    }

    /**
     * When asked for the SD card with no writable volume, it stores false and shows a toast, so
     * neither the saved flag nor the row text points to storage that cannot be written.
     */
    private void saveStorageChoice(boolean toSdCard) {
        boolean external = toSdCard;
        if (external && !StorageUtils.hasWritableVolume(this)) {
            external = false;
            ToastUtil.show(getApplicationContext(), "");
        }
        VideoDefinitionPrefs.setVideoStoreSd(this, external);
        storageView.setText(external ? "" : "");
    }

    private void showStorageDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_video_storage_settings, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).show();
        dialog.setCanceledOnTouchOutside(true);
        RadioGroup rg = (RadioGroup) view.findViewById(R.id.radio_group);

        // Defaults to external when nothing has been saved.
        boolean isExternal = VideoDefinitionPrefs.isVideoStoreSd(this, true);
        // Without a writable volume, the external option and the div view are hidden and internal
        // is pre-checked, whatever the saved flag says.
        if (!StorageUtils.hasWritableVolume(this)) {
            view.findViewById(R.id.div).setVisibility(View.GONE);
            view.findViewById(R.id.radio_external).setVisibility(View.GONE);
            isExternal = false;
        }
        if (isExternal) {
            rg.check(R.id.radio_external);
        } else {
            rg.check(R.id.radio_internal);
        }
        VideoDownloadSettings activity = this;
        OnClickListener l = new OnClickListener() {
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.radio_internal:
                        activity.saveStorageChoice(false);
                        break;
                    case R.id.radio_external:
                        activity.saveStorageChoice(true);
                        break;
                }
                // Dismisses after any click, including ids the switch does not handle.
                dialog.dismiss();
            }
        };
        view.findViewById(R.id.radio_internal).setOnClickListener(l);
        view.findViewById(R.id.radio_external).setOnClickListener(l);
    }

    @Override
    public void onClick(View v) {
        // Only the two rows registered in onCreate route here.
        int id = v.getId();
        if (id == R.id.video_definition_layout) {
            showDefinitionDialog();
        } else if (id == R.id.video_storage_layout) {
            showStorageDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_video_download);
        setTitleText(getResources().getString(R.string.video_settings));

        final String definition = VideoDefinitionPrefs.getDownloadDefinition(this,
                "");
        boolean storeSd = VideoDefinitionPrefs
                .isVideoStoreSd(this, true);
        // Affects the display only; the saved flag is left unchanged when no writable volume
        // exists.
        if (!StorageUtils.hasWritableVolume(this)) {
            storeSd = false;
        }

        definitionView = (TextView) this.findViewById(R.id.download_definition_choose);
        definitionView.setText(definition);
        storageView = (TextView) this.findViewById(R.id.download_dir_choose);
        storageView.setText(storeSd ? "" : "");
        autoPlaySwitch = (WiperSwitch) findViewById(R.id.auto_play_video_switch);
        findViewById(R.id.video_definition_layout).setOnClickListener(this);
        findViewById(R.id.video_storage_layout).setOnClickListener(this);

        final VideoDownloadSettings activity = this;
        autoPlaySwitch.setChecked(VideoDefinitionPrefs.isAutoPlay(this, true));
        autoPlaySwitch.setOnChangedListener(new WiperSwitch.OnSwitchChangedListener() {
            @Override
            public void onChanged(WiperSwitch ws, boolean isChecked) {
                // Each change flips the flag as stored, reading true when none is saved; the
                // isChecked argument is not used.
                VideoDefinitionPrefs.setAutoPlay(activity,
                        !VideoDefinitionPrefs.isAutoPlay(activity, true));
            }
        });
    }
}
