package com.belnevik.sdk.kpay.entity;

/**
 * 货币类型， 如人民币，美元
 */
public enum Currency {

    /**
     * Declaration order fixes ordinal(). INVALID is 0, so add new values at the end.
     */
    INVALID, //无效货币
    RMB, //人民币
    DOLLAR; //美元

    private static final Currency[] VALUES = {INVALID, RMB, DOLLAR};
}
