/*
 * Wraps a list of SignRankItem in a nested SignRankResult. It is reached through getResult and
 * then getItems, and each level is a private field with only a getter.
 */
package com.selbezo.model.entity.sign;

import java.io.Serializable;
import java.util.List;

public class SignRankRespone implements Serializable {
    private SignRankResult result;

    public SignRankResult getResult() {
        return result;
    }

    public static class SignRankResult implements Serializable {
        private List<SignRankItem> items;

        public List<SignRankItem> getItems() {
            return items;
        }
    }
}
