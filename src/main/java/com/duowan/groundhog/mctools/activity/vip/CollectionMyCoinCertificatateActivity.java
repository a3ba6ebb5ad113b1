package com.duowan.groundhog.mctools.activity.vip;

import android.content.Context;
import android.content.Intent;

import com.duowan.groundhog.mctools.R;
import com.selbezo.model.entity.vip.ApiVipCardListItem;

import java.io.Serializable;
import java.util.List;

/** All of the user's coin certificates (CoinCertificateFragment shows the first few): the card list with the certificates' rows. */
public class CollectionMyCoinCertificatateActivity extends CollectionMyCardActivity {

    public static void start(Context c, String title, List<ApiVipCardListItem> list) {
        Intent it = new Intent(c, CollectionMyCoinCertificatateActivity.class);
        it.putExtra("title", title);
        it.putExtra("list", (Serializable) list);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(it);
    }

    @Override
    protected void initAdapter() {
        adapter = new CoinCertificateAdapter(this, cards, R.layout.inflate_vip_my_coin_certificate_list_item);
    }
}
