/*
 * Help center screen whose entries come from a server-supplied JSON config. `loadHelpConfig`
 * fetches the config as a raw string, saves it to a file in the app's files directory, and falls
 * back to that saved copy when the request fails or returns an unusable result. `showHelpItems`
 * parses the string with Gson, reveals the online-support entry when `onlineflag` is 1, and adds
 * one `HelpDetailFragment` per item to the `linearlayout` container. `onCreate` wires the support
 * and back clicks before starting the load, so `onlineSupportView` is set before any result
 * arrives.
 */
package com.duowan.groundhog.mctools.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.web.WebNormalActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.UiUtil;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.HelpConfigItem;
import com.selbezo.model.entity.HelpConfigResult;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.FileUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;

import java.io.File;
import java.util.List;

/**
 * 帮助中心
 */
public class HelperCenterActivity extends FragmentActivity {
    /**
     * Assigned in `onCreate` and made visible by `showHelpItems`; it must be set before any config
     * is shown.
     */
    View onlineSupportView;

    /**
     * 加载帮助中心的配置，失败时读取本地缓存
     */
    public void loadHelpConfig() {
        final HelperCenterActivity self = this;
        // Cache file shared by the success path, which writes it, and both fallback paths, which
        // read it.
        final String filePath = getFilesDir().getPath() + File.separator + "helpConfig.txt";
        final File file = new File(filePath);

        ApiClient.getConfigApi().getHelpConfig(new ApiCallback2<ApiResponse<String>>() {

            @Override
            public boolean isCanceled() {
                return self.isFinishing();
            }

            @Override
            public void onApiSuccess(ApiResponse<String> result) {
                if (result != null && result.isSuccess() && result.getResult() != null) {
                    // The fresh string is saved before it is shown, so a later failed request can
                    // still display these items.
                    FileUtil.writeFile(filePath, result.getResult(), false);
                    self.showHelpItems(result.getResult());
                    return;
                }
                // A null, unsuccessful or result-less response falls back to the cached copy; a
                // blank cache shows nothing.
                String filestrResult = FileUtil.readFile(file);
                if (StringUtil.isBlank(filestrResult))
                    return;
                self.showHelpItems(filestrResult);
            }

            @Override
            public void onApiFailure(int failedCode, String failedMsg) {
                // A failed request uses the same cache fallback as an unusable response.
                String filestrResult = FileUtil.readFile(file);
                if (StringUtil.isBlank(filestrResult))
                    return;
                self.showHelpItems(filestrResult);
            }
        });
    }

    /**
     * 显示帮助中心的列表
     *
     * @param strResult 帮助配置的 JSON
     */
    public void showHelpItems(String strResult) {

        if (StringUtil.isBlank(strResult))
            return;
        Gson gson = new Gson();

        // The anonymous `TypeToken` subclass keeps the full generic type, so Gson can build
        // `HelpConfigResult` inside `ApiResponse` despite type erasure.
        ApiResponse<HelpConfigResult> result = gson.fromJson(strResult,
                new TypeToken<ApiResponse<HelpConfigResult>>() {
                }.getType());

        if (result != null && result.isSuccess() && result.getResult() != null) {
            List<HelpConfigItem> helpConfigItems = result.getResult().items;

            // The entry is only ever made visible here; any other flag value leaves it in its
            // layout state.
            if (result.getResult().onlineflag == 1)
                onlineSupportView.setVisibility(View.VISIBLE);

            if (helpConfigItems != null && helpConfigItems.size() > 0) {
                FragmentManager manager = getSupportFragmentManager();
                // After a recreation the restored fragments already show the items.
                if (manager.findFragmentById(R.id.linearlayout) != null)
                    return;
                // Each item gets its own fragment and transaction, added in list order to the same
                // container.
                for (HelpConfigItem helpConfigItem : helpConfigItems) {
                    HelpDetailFragment fragment = new HelpDetailFragment();
                    Bundle bundle = new Bundle();
                    // The item travels in the fragment's arguments as a Serializable under the key
                    // `helpConfig`.
                    bundle.putSerializable("helpConfig", helpConfigItem);
                    fragment.setArguments(bundle);
                    manager.beginTransaction()
                            .add(R.id.linearlayout, fragment).commit();
                }
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_center_activity);

        // Must be assigned before `loadHelpConfig` runs, because a result may set this view's
        // visibility.
        onlineSupportView = findViewById(R.id.online_support);

        final HelperCenterActivity activity = this;
        onlineSupportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logged-out users get the login dialog and event value "0"; logged-in users get
                // event value "1" and open `WebNormalActivity` with `fromHelp` set.
                if (!MyApplication.getInstance().isLoggedIn()) {
                    StatisticsUtil.onEvent(activity, "qa_online", "login", "0");
                    UiUtil.showLoginDialog(activity, "", "帮助中心中心");

                } else {
                    StatisticsUtil.onEvent(activity, "qa_online", "login", "1");
                    Intent intent = new Intent(activity, WebNormalActivity.class);
                    intent.putExtra("title", "");
                    intent.putExtra("url", "");
                    intent.putExtra("fromHelp", true);
                    activity.startActivity(intent);
                }
            }
        });
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });
        // The load starts last, after both click handlers are in place.
        loadHelpConfig();
    }

}
