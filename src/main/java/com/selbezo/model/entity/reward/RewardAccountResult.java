/*
 * Wraps a single TipUser detail inside one item, with fields only and no logic.
 */
package com.selbezo.model.entity.reward;

import java.io.Serializable;

public class RewardAccountResult implements Serializable {

    public RewardAccountData item;

    public class RewardAccountData implements Serializable{
        public TipUser tipUserDetail;
    }
}
