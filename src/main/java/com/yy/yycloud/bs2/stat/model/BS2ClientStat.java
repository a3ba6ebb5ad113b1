package com.yy.yycloud.bs2.stat.model;

/** A client's start, as reported: whether a DNS resolver is used. */
public class BS2ClientStat {
    public String resolver;
}
