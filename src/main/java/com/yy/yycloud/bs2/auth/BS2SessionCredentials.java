package com.yy.yycloud.bs2.auth;

/** Hands out the short-lived token a request on bucket/key with operation ("PUT", "DELETE") carries. */
public interface BS2SessionCredentials {
    String getSessionToken(String bucket, String key, String operation);
}
