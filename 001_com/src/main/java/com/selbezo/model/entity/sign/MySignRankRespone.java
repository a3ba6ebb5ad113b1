package com.selbezo.model.entity.sign;

import java.io.Serializable;

public class MySignRankRespone implements Serializable {
    private MySignRankRespone.MySignRankResult result;

    public MySignRankRespone.MySignRankResult getResult() {
        return result;
    }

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
