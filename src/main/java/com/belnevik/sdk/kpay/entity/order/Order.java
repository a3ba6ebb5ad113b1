/*
 * Base type for orders, holding only an immutable order id, plus the Status codes reported for an
 * order. Each Status constant pairs an int code with a label, and valueOf(int) turns a raw code
 * back into a constant; PayOrderPoller uses it on every status it receives.
 */
package com.belnevik.sdk.kpay.entity.order;

import java.io.Serializable;

public abstract class Order implements Serializable{
    private String orderId;

    public Order(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderId() {
        return orderId;
    }

    public enum Status {
        START_ORDER(1, "开始下单"),
        CARD_PAY_START(2, "卡类支付开始"),
        PENDING(3, "付费中"),
        PAY_SUCCESS(4, "扣费成功"),
        NOTICE_CURRENCY_SUCCESS(5, "通知货币系统成功"),
        NOTICE_BUSINESS_SUCCESS_PAY_SUCCESS(6, "通知业务方成功（支付成功）"),
        NOTICE_BUSINESS_SUCCESS_PAY_FAIL(7, "通知业务方成功（支付失败）"),
        GZ_ORDER_FAIL(100, "下单失败"),
        PAY_FAIL(101, "扣费失败"),
        NOTICE_CURRENCY_FAIL(102, "通知货币系统失败"),
        NOTICE_BUSINESS_FAIL(103, "通知业务方失败");

        private static final Status[] VALUES = {START_ORDER, CARD_PAY_START,PENDING,PAY_SUCCESS,NOTICE_CURRENCY_SUCCESS,NOTICE_BUSINESS_SUCCESS_PAY_SUCCESS,NOTICE_BUSINESS_SUCCESS_PAY_FAIL,
        GZ_ORDER_FAIL,PAY_FAIL,NOTICE_CURRENCY_FAIL,NOTICE_BUSINESS_FAIL};

        private int code;
        private String label;

        Status(int code, String label) {
            this.code = code;
            this.label = label;
        }

        /**
         * Overloads the enum's built-in valueOf(String); the switch repeats the codes from the
         * constructors instead of reading the code field, so a new constant needs a case here too.
         * Unknown codes return null, for example 8 or 99.
         */
        public static Status valueOf(int value) {
            switch (value) {
                case 1:
                    return START_ORDER;
                case 2:
                    return CARD_PAY_START;
                case 3:
                    return PENDING;
                case 4:
                    return PAY_SUCCESS;
                case 5:
                    return NOTICE_CURRENCY_SUCCESS;
                case 6:
                    return NOTICE_BUSINESS_SUCCESS_PAY_SUCCESS;
                case 7:
                    return NOTICE_BUSINESS_SUCCESS_PAY_FAIL;
                // 10 * 10 is 100, so the four failure constants take codes 100 to 103;
                // valueOf(101) returns PAY_FAIL.
                case 10 * 10:
                    return GZ_ORDER_FAIL;
                case 10 * 10 + 1:
                    return PAY_FAIL;
                case 10 * 10 + 2:
                    return NOTICE_CURRENCY_FAIL;
                case 10 * 10 + 3:
                    return NOTICE_BUSINESS_FAIL;
                default:
                    return null;
            }
        }


    }

}
