/*
 * Wraps a nested MySignRankResult that is reached through getResult. That result holds allCount,
 * myRank and one SignRankItem.
 */
package com.selbezo.model.entity.sign;

import java.io.Serializable;

public class MySignRankRespone implements Serializable {
    private MySignRankResult result;

    public MySignRankResult getResult() {
        return result;
    }

    /**
     * Its items field is a single SignRankItem rather than a list, unlike SignRankRespone, and
     * every field here can be read only through its getter.
     */
    public static class MySignRankResult implements Serializable {
        private long allCount;
        private SignRankItem items;
        private long myRank;

        public long getAllCount() {
            return allCount;
        }

        public SignRankItem getItems() {
            return items;
        }

        public long getMyRank() {
            return myRank;
        }
    }
}
