/*
 * Reads the resource type, an optional theme and up to three list extras from the launching
 * intent, then builds one publish fragment for the container and sets a matching title. Without a
 * theme, fragments that take no type lists are built; with a theme, each fragment gets the theme
 * plus the lists its type uses. A transaction is committed only on a fresh start, so a recreated
 * activity adds nothing new. The title is always set after the fragment choice, and a theme name
 * then overrides it.
 */
package com.duowan.groundhog.mctools.activity.mycontribute;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.model.entity.ContributeTheme;
import com.selbezo.model.entity.MapTypeDataItem;
import com.selbezo.model.entity.ModVersionDataItem;
import com.selbezo.model.enums.McResourceBaseTypeEnums;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts one publish fragment. It is chosen by baseTypeId and by whether a theme was passed.
 */
public class EditContributeActivity extends BaseActionBarActivity {


    /**
     * These initial lists are replaced in onCreate by the intent extras. Those are null when the
     * caller did not send them; for example, Skin sends only type_list.
     */
    private List<MapTypeDataItem> typeList = new ArrayList<>();
    private List<ModVersionDataItem> modeTypeList = new ArrayList<>();
    private List<ModVersionDataItem> definitionTypeList = new ArrayList<>();
    /**
     * Null when the caller did not attach a theme; this single value decides which of the two
     * branch sets in onCreate runs.
     */
    private ContributeTheme theme;
    private int baseTypeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.detail_fragment);
        Intent intent = getIntent();
        // Defaults to 0. A type matching no branch leaves the container empty and the title unset.
        baseTypeId = intent.getIntExtra("baseTypeId", 0);
        // getSerializableExtra yields null for a missing key, so omitting "theme" routes the
        // request to the non-theme branch.
        theme = (ContributeTheme) intent.getSerializableExtra("theme");
        // The casts are unchecked: each list is whatever Serializable the caller stored under its
        // key, and only the themed branch passes these lists to a fragment.
        typeList = (List<MapTypeDataItem>) intent.getSerializableExtra("type_list");
        modeTypeList = (List<ModVersionDataItem>) intent.getSerializableExtra("mode_type_list");
        definitionTypeList = (List<ModVersionDataItem>) intent.getSerializableExtra("definition_type_list");

        FragmentTransaction ft;
        String title = "";
        // Without a theme, the variants that take no type lists are used, and each is given the
        // null theme.
        if (theme == null) {
            if(baseTypeId == McResourceBaseTypeEnums.Map.getCode()) {
                // Here the fragment is added while the transaction is built, so on a restore the
                // uncommitted transaction and its fragment are simply dropped.
                ft = getSupportFragmentManager().beginTransaction().add(R.id.container, new ContributePublishFragment2(theme));
                // Committing only when savedInstanceState is null keeps a recreated activity from
                // adding a second fragment on top of the one the fragment manager restores.
                if (savedInstanceState == null) ft.commit();
                title = getResources().getString(R.string.contribute_string);
                setTitleText(title);
            }else if(baseTypeId == McResourceBaseTypeEnums.Skin.getCode()){
                ft = getSupportFragmentManager().beginTransaction();
                // The fragment object is created on every run but is attached only on a fresh
                // start; the title below is set either way.
                PublishSkinFragment2 fragment = new PublishSkinFragment2(theme);
                if (savedInstanceState == null) ft.add(R.id.container, fragment).commit();
                title = getResources().getString(R.string.contribute_skin_string);
                setTitleText(title);
            }else if(baseTypeId == McResourceBaseTypeEnums.Script.getCode()){
                ft = getSupportFragmentManager().beginTransaction();
                PublishModeFragment fragment = new PublishModeFragment(theme);
                if (savedInstanceState == null) ft.add(R.id.container, fragment).commit();
                title = getResources().getString(R.string.contribute_mode_string);
                setTitleText(title);
            }else if(baseTypeId == McResourceBaseTypeEnums.Texture.getCode()){
                ft = getSupportFragmentManager().beginTransaction();
                ContributeTextureFragment fragment = new ContributeTextureFragment(theme);
                if (savedInstanceState == null) ft.add(R.id.container, fragment).commit();
                title = getResources().getString(R.string.contribute_texture_string);
                setTitleText(title);
            }else if(baseTypeId == McResourceBaseTypeEnums.Addon.getCode()){
                ft = getSupportFragmentManager().beginTransaction();
                // Unlike the other non-theme fragments, this one is built without any theme
                // argument.
                ContributeAddonFragment fragment = new ContributeAddonFragment();
                if (savedInstanceState == null) ft.add(R.id.container, fragment).commit();
                title = getResources().getString(R.string.contribute_addon_string);
                setTitleText(title);
            }
        } else {
            if (baseTypeId == McResourceBaseTypeEnums.Map.getCode()){
                // When the caller omits them, canAddon defaults to 0, addonsId to -1 and netId to
                // -1L; these three extras are read only for a themed Map submission.
                ft = getSupportFragmentManager().beginTransaction()
                        .add(R.id.container,new MapPublishFragment(theme, typeList,getIntent().getIntExtra("canAddon",0),getIntent().getIntExtra("addonsId",-1),getIntent().getLongExtra("netId",-1L)));
                if (savedInstanceState == null) ft.commit();
                title = getResources().getString(R.string.contribute_string);
                setTitleText(title);
            }else if (baseTypeId == McResourceBaseTypeEnums.Skin.getCode()){
                ft = getSupportFragmentManager().beginTransaction();
                // Skin, like Map, takes type_list; a null extra reaches the fragment unchanged.
                PublishSkinFragment fragment = new PublishSkinFragment(theme, typeList);
                if (savedInstanceState == null) ft.add(R.id.container, fragment).commit();
                title = getResources().getString(R.string.contribute_skin_string);
                setTitleText(title);
            }else if(baseTypeId == McResourceBaseTypeEnums.Script.getCode()){
                ft = getSupportFragmentManager().beginTransaction();
                // Script, Texture and Addon read mode_type_list instead, and Texture also takes
                // definition_type_list.
                ContributePublishFragment fragment = new ContributePublishFragment(theme, modeTypeList);
                if (savedInstanceState == null) ft.add(R.id.container, fragment).commit();
                title = getResources().getString(R.string.contribute_mode_string);
                setTitleText(title);
            }else if(baseTypeId == McResourceBaseTypeEnums.Texture.getCode()){
                ft = getSupportFragmentManager().beginTransaction();
                PublishTextureFragment fragment = new PublishTextureFragment(theme,modeTypeList,definitionTypeList);
                if (savedInstanceState == null) ft.add(R.id.container, fragment).commit();
                title = getResources().getString(R.string.contribute_texture_string);
                setTitleText(title);
            }else if(baseTypeId == McResourceBaseTypeEnums.Addon.getCode()){
                ft = getSupportFragmentManager().beginTransaction();
                PublishAddonFragment fragment = new PublishAddonFragment(theme,modeTypeList);
                if (savedInstanceState == null) ft.add(R.id.container, fragment).commit();
                title = getResources().getString(R.string.contribute_addon_string);
                // In the themed path this per-type title is overwritten by the theme name before
                // onCreate returns.
                setTitleText(title);
            }
        }

        // The theme name replaces the per-type title set above.
        if (theme != null)
            setTitleText(theme.themeName);
    }
}
