/*
 * Holds a list of pick records plus banner text. Each record has its apply, deal and account times
 * as longs and int amounts for money and fee.
 */
package com.selbezo.model.entity.reward;

import java.io.Serializable;
import java.util.List;

public class RewardExtractRecordResult implements Serializable {
    public List<RecordlItem> items;
    public String pickBannerText;


    public class RecordlItem implements Serializable{
        public long applyTime;
        public long dealTime;
        public long accountTime;
        public int pickMoney;//提现金额
        public int feeMoney;//手续费
        public String pickAccount;//转入支付宝账号
        public String applyPickId;//提现ID
        public int status;//提现状态
    }
}
