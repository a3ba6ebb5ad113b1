/*
 * Holds money levels, each with text, an amount as a double, and tags that carry a name, count and
 * id, with fields only.
 */
package com.selbezo.model.entity.reward;

import java.io.Serializable;
import java.util.List;

public class RewardLevelResult implements Serializable {

    public List<MoneyLevel> items;

    public class MoneyLevel implements Serializable{
        public String tipText;
        public double tipMoney;//冗余，原始值小数
        public List<MoneyLabel> tags;
    }

    public class MoneyLabel implements Serializable{
        public String name;
        public int tagCount;
        public int tagId;
    }
}
