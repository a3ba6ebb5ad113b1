/*
 * Maps each PayResult.STATUS ordinal to a fixed case number for switches over the status: SUCCESS
 * 1, ERROR 2, CANCEL 3, PENDING 4. It repeats the status table from ResultOrdinalMaps without the
 * card types. A missing constant skips only its own entry through the caught NoSuchFieldError, and
 * unlisted constants map to 0.
 */
package com.belnevik.sdk.kpay.activity;

import com.belnevik.sdk.kpay.entity.PayResult;

/**
 * 支付状态枚举的序号映射，供switch使用
 */
class StatusOrdinalMap {
    static final int[] statusOrdinals = new int[PayResult.STATUS.values().length];
    static {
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
}
