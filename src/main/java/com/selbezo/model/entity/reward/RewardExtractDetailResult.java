/*
 * Holds the pickup detail text, the canPick flag, last and current period labels and button text,
 * alongside the tip user, with fields only.
 */
package com.selbezo.model.entity.reward;

import java.io.Serializable;

public class RewardExtractDetailResult  implements Serializable {

    public ExtractDetailData item;
    public TipUser tipUser;

    public class ExtractDetailData implements Serializable{
        public String tipText;//说明文字
        public int canPick;// 1可提现 否则不可提现
        public String lastPeriods;// 上期期数
        public String currentPeriods;// 当期期数
        public String buttonText;
        public String pickText; //文字
    }
}
