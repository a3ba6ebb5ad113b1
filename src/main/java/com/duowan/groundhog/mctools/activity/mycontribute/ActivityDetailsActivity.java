/*
 * Shows the details of one submitted work and lets the user withdraw it. onCreate reads the
 * resource id and type from the intent and adds the matching publish fragment to the container,
 * passing this activity as its PublishCallback. Once onSubmitCount records a position, the base
 * class shows a withdraw link. A click on this activity opens a confirmation dialog, and
 * confirming sends the withdraw request, which closes the screen on either outcome.
 */
package com.duowan.groundhog.mctools.activity.mycontribute;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.dialog.RepealConfirmDialog;
import com.selbezo.app.api.ApiClient;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import org.json.JSONObject;

/**
 * 投稿作品的详情
 */
public class ActivityDetailsActivity extends BaseActionBarActivity implements View.OnClickListener, PublishCallback {
    /**
     * Built lazily on the first showWithdrawDialog call and reused after that, so it keeps the
     * position it was first built with.
     */
    private RepealConfirmDialog withdrawDialog;
    /**
     * Set only by onSubmitCount. The value read from the intent in onCreate goes into a local
     * variable of the same name and never reaches this field.
     */
    private int auditingPos;
    private String resourceId;


    public void showWithdrawDialog() {
        // A position of 0 (the field's default when onSubmitCount has not run) is raised to 1
        // before it is given to the dialog.
        if (auditingPos == 0) {
            auditingPos = 1;
        }
        if (withdrawDialog == null) {
            withdrawDialog = new RepealConfirmDialog(this, auditingPos, withdrawCallback);
        }
        withdrawDialog.show();
    }

    @Override
    public void onSubmitCount(int position) {
        // Passes this activity along with the label; this activity's onClick opens the withdraw
        // dialog.
        super.showLinkLayout(this, "撤回投稿");
        auditingPos = position;
    }

    @Override
    public void onClick(View view) {
        showWithdrawDialog();
    }


    /**
     * Runs after the user confirms in the dialog. It sends the withdraw request for the resourceId
     * taken from the intent.
     */
    RepealConfirmDialog.RepealConfirmListener withdrawCallback = new RepealConfirmDialog.RepealConfirmListener() {
        @Override
        public void onConfirm() {
            final ActivityDetailsActivity activity = ActivityDetailsActivity.this;
            ToastUtil.showToast(activity, "正在撤回...");
            ApiClient.getInstance().withdrawContribute(resourceId, new ApiCallback2<JSONObject>() {
                @Override
                public void onApiFailure(int errorCode, String errorMsg) {
                    // Both outcomes show a toast and finish the activity, but only if it is not
                    // already finishing.
                    if (activity.isFinishing())
                        return;
                    ToastUtil.showToast(activity, errorMsg);
                    activity.finish();
                }

                @Override
                public void onApiSuccess(JSONObject obj) {
                    if (activity.isFinishing())
                        return;
                    ToastUtil.showToast(activity, "撤回成功");
                    activity.finish();
                }

                @Override
                public boolean isCanceled() {
                    // Uses the same finishing check as the two handlers above.
                    return activity.isFinishing();
                }
            });
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.detail_fragment);
        setTitleText(getResources().getString(R.string.contribute_edit_resource));

        Intent intent = getIntent();
        boolean isTheme = intent.getBooleanExtra("isTheme", false);
        String themeName = intent.getStringExtra("themeName");
        // The default title is replaced only when the entry is a theme and its name is not blank.
        if(!StringUtil.isBlank(themeName) && isTheme) {
            setTitleText(themeName);
        }
        resourceId = intent.getStringExtra("resourceId");
        // A missing type gives 0, which falls through to the final else branch.
        int baseTypeId = intent.getIntExtra("baseTypeId",0);
        int auditingPos = intent.getIntExtra("auditingPos",-1);
        FragmentTransaction ft;
        BaseLoadingFragment fragment;
        // Each supported type gets its own fragment, built with the same arguments: this callback,
        // resourceId, the intent's auditingPos (default -1), true and isTheme.
        if(baseTypeId == McResourceBaseTypeEnums.Map.getCode()){
            ft = getSupportFragmentManager().beginTransaction();
            fragment = new MapPublishFragment(this,resourceId,auditingPos,true,isTheme);
        }else if(baseTypeId == McResourceBaseTypeEnums.Skin.getCode()){
            ft = getSupportFragmentManager().beginTransaction();
            fragment = new PublishSkinFragment(this,resourceId,auditingPos,true,isTheme);
        }else if(baseTypeId == McResourceBaseTypeEnums.Script.getCode()){
            ft = getSupportFragmentManager().beginTransaction();
            fragment = new ContributePublishFragment(this,resourceId,auditingPos,true,isTheme);
        }else if(baseTypeId == McResourceBaseTypeEnums.Texture.getCode()){
            ft = getSupportFragmentManager().beginTransaction();
            fragment = new PublishTextureFragment(this,resourceId,auditingPos,true,isTheme);
        }else if(baseTypeId == McResourceBaseTypeEnums.Addon.getCode()){
            ft = getSupportFragmentManager().beginTransaction();
            fragment = new PublishAddonFragment(this,resourceId,auditingPos,true,isTheme);
        }else{
            // An unknown type returns here before anything is added, so the container stays empty.
            return;
        }
        ft.add(R.id.container, fragment).commit();
    }
}
