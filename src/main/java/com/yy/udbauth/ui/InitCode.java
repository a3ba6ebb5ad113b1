/*
 * Integer result codes for initialisation: 0 is SUCCESS, 1 PROTO_INIT_ERROR.
 */
package com.yy.udbauth.ui;

public class InitCode {
    public static final int SUCCESS = 0;
    public static final int PROTO_INIT_ERROR = 1;
}
