/*
 * Defines the integer result codes of the login SDK, split into general errors counted from 3000,
 * init results that are zero or positive, and send results where 0 is success and every failure is
 * negative.
 */
package com.yy.udbloginsdk.other;

public class ErrorCode {

    static final int CODE_START = 3000;
    /**
     * CODE_START plus an offset, so these are 3001, 3002 and 3003.
     */
    public static final int UNKNOWN_ERROR = CODE_START + 1;
    public static final int NETWORK_UNAVAILABLE = CODE_START + 2;
    public static final int SEND_REQ_FAILED = CODE_START + 3;

    public static final class Init {

        public static final int SUCCESS = 0;
        public static final int AUTH_SDK_FAILED = 1;
        public static final int NET_SDK_FAILED = 2;
    }

    public static final class SendReqCode {
        public static final int SUCCESS = 0;
        public static final int NOT_INIT = -1;
        public static final int NOT_READY = -2;
        public static final int URI_ERROR = -3;
        public static final int NULL_REQ = -4;
        public static final int UNKNOWN_ERROR = -9;
    }


}
