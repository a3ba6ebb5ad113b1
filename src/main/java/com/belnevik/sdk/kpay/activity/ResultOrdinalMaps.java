/*
 * Holds two lookup tables indexed by enum ordinal, one for PayResult.STATUS and one for
 * CardPayChannel.CardType, each sized to its enum and filled once in static blocks. A switch can
 * index a table with a constant's ordinal and branch on fixed case numbers (SUCCESS 1 through
 * PENDING 4, PHONE_CARD 1, GAME_CARD 2) that do not depend on declaration order. Constants not
 * listed keep 0.
 */
package com.belnevik.sdk.kpay.activity;

import com.belnevik.sdk.kpay.entity.CardPayChannel;
import com.belnevik.sdk.kpay.entity.PayResult;

/**
 * 支付状态和卡类型枚举的序号映射，供switch使用
 */
class ResultOrdinalMaps {
    static final int[] statusOrdinals = new int[PayResult.STATUS.values().length];
    static final int[] cardTypeOrdinals = new int[CardPayChannel.CardType.values().length];

    static {
        // Each assignment sits in its own try, so a constant that is absent at run time raises a
        // caught NoSuchFieldError, and the rest of the table is still filled.
        try {
            statusOrdinals[PayResult.STATUS.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }

        try {
            statusOrdinals[PayResult.STATUS.ERROR.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }

        try {
            statusOrdinals[PayResult.STATUS.CANCEL.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }

        try {
            statusOrdinals[PayResult.STATUS.PENDING.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
    }

    static {
        try {
            cardTypeOrdinals[CardPayChannel.CardType.PHONE_CARD.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }

        try {
            cardTypeOrdinals[CardPayChannel.CardType.GAME_CARD.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
    }
}
