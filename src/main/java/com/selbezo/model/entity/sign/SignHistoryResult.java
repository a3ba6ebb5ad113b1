/*
 * Nests the sign history one level deep: getItems returns a SignHistoryItems that holds the McSign
 * record, the card list and two flags.
 */
package com.selbezo.model.entity.sign;

import java.io.Serializable;
import java.util.List;

public class SignHistoryResult implements Serializable {
    private SignHistoryItems items;

    public SignHistoryItems getItems() {
        return items;
    }

    /**
     * cardList is public and written directly, while sign, reSignFlag and signFalg are private and
     * read through getters; a flag that is never set stays false.
     */
    public static class SignHistoryItems implements Serializable {
        public List<SignCard> cardList;
        private boolean reSignFlag;
        private McSign sign;
        private boolean signFalg;

        public boolean isReSignFlag() {
            return reSignFlag;
        }

        public McSign getSign() {
            return sign;
        }

        public boolean isSignFalg() {
            return signFalg;
        }
    }
}
