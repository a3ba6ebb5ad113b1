/*
 * Holds items as a list of maps from string keys to string values.
 */
package com.selbezo.model.entity.reward;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class RewardExtractSuccessResult implements Serializable {
    public List<Map<String,String>> items;
}
