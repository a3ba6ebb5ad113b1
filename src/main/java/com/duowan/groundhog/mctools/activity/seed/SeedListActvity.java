/*
 * Hosts a SeedListFragment under a titled action bar and fetches the seed version items once. The
 * result is stored in a static list shared by every instance.
 */
package com.duowan.groundhog.mctools.activity.seed;

import android.os.Bundle;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.VersionItems;
import com.selbezo.model.entity.VersionItemsEntity;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.model.enums.McResourceParentTypeEnums;

import java.util.List;

/**
 * 种子页
 */
public class SeedListActvity extends BaseActionBarActivity {
    /**
     * Static, so it outlives the activity and is shared process-wide; it is set only from a
     * successful response whose items are non-null.
     */
    public static List<VersionItemsEntity> seedItems;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.seed_layout_activity);
        setTitleText(getResources().getString(R.string.res_seed));
        getSupportFragmentManager().beginTransaction().add(R.id.fragment, new SeedListFragment()).commit();
        loadSeedVersions();
    }
    private void loadSeedVersions(){
        // Skips the request once a non-empty list is cached.
        if(seedItems!=null&&seedItems.size()>0)
            return;
        // Asks for the Seed base type with the two seed parent-type codes joined by a comma; on
        // failure the cache is left as it was, so a later onCreate tries again.
        ApiClient.getVersionRepository().loadVersionItems(McResourceBaseTypeEnums.Seed.getCode() + "",McResourceParentTypeEnums.SeedLandscape.getCode()+","+McResourceParentTypeEnums.SeedFeatures.getCode(),new ApiCallback2<VersionItems>() {
            @Override
            public void onApiSuccess(VersionItems versionItems) {
                if(versionItems!=null&&versionItems.getItems()!=null){
                    seedItems = versionItems.getItems();
                }
            }

            @Override
            public void onApiFailure(int errorCode, String errorMessage) {

            }

            @Override
            public boolean isCanceled() {
                return isFinishing();
            }
        });
    }
}
