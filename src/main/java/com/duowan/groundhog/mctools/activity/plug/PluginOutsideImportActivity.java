/*
 * Confirms and imports an external script file that the activity was opened with through an intent
 * URI. onCreate turns the URI into a readable File, shows its name and creates the JsItem DAO, or
 * finishes at once if that fails. Cancel just closes the screen. Confirm runs importScript, which
 * copies the file into mctools/scripts on external storage and inserts a local JsItem record. On
 * success it opens MyResourceActivity with type 0; on any exception it shows a failure toast and
 * finishes with RESULT_CANCELED.
 */
package com.duowan.groundhog.mctools.activity.plug;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.myresource.MyResourceActivity;
import com.selbezo.core.channel.ResourceCache;
import com.selbezo.model.persistence.JsItem;
import com.selbezo.persistence.JsItemDao;
import com.selbezo.util.FileUtil;
import com.selbezo.util.ToastUtil;

import java.io.File;

public class PluginOutsideImportActivity extends BaseActionBarActivity implements View.OnClickListener {
    private TextView titleText;
    private TextView descText;
    private Button confirmButton;
    private Button cancelButton;
    private JsItemDao jsItemStore;
    /**
     * Set only in onCreate, and only when readable; importScript relies on both this and
     * jsItemStore being set.
     */
    private File importFile;

    public void importScript() {
        try {
            String fileName = importFile.getName();
            // For "tool.js", name and title become "tool" while the copy keeps "tool.js"; the
            // check is case-sensitive, so "tool.JS" is not trimmed.
            if (fileName.endsWith(".js")) {
                fileName = fileName.substring(0, fileName.length() - ".js".length());
            }
            File sdcardPath = new File(Environment.getExternalStorageDirectory(), "mctools/scripts");
            File scriptFile = new File(sdcardPath, importFile.getName());
            FileUtil.copyFile(importFile, scriptFile);
            JsItem jsItem = new JsItem();
            // The record stores the path of the copy, not of the source file.
            jsItem.setFullName(scriptFile.getAbsolutePath());
            jsItem.setName(fileName);
            jsItem.setTitle(fileName);
            jsItem.setOriId(-1L);
            jsItem.setLocal(true);
            jsItem.setState(-1);
            jsItemStore.insert(jsItem);
            ToastUtil.showToast(getApplicationContext(), String.format(getResources().getString(R.string.resources_import_sucdess), importFile.getName()));
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.showToast(getApplicationContext(), String.format(getResources().getString(R.string.resources_import_fail), importFile.getName()));
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        // Reached only after the insert succeeded; finishing afterwards keeps this screen out of
        // the back stack.
        Intent intent = new Intent(this, MyResourceActivity.class);
        intent.putExtra("type", 0);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.equals(cancelButton)) {
            finish();
        } else if (v.equals(confirmButton)) {
            importScript();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.outside_import_layout);
        setTitleText(getResources().getString(R.string.scripts_import_outside_title));
        titleText = (TextView) findViewById(R.id.titletxt);
        descText = (TextView) findViewById(R.id.desc);
        confirmButton = (Button) findViewById(R.id.confirm);
        cancelButton = (Button) findViewById(R.id.cancle);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        if (getIntent() == null) {
            finish();
        } else {
            Uri uri = getIntent().getData();
            importFile = ResourceCache.getFileFromUri(uri);
            // Returning here also skips creating the DAO, so no import can run for a missing or
            // unreadable file.
            if (importFile == null || !importFile.canRead()) {
                finish();
                return;
            }
            titleText.setText(importFile.getName());
            jsItemStore = new JsItemDao(this);
        }
    }

}
