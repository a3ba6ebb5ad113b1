package com.yy.yycloud.bs2.dns;

import java.util.List;

/** Resolves the storage service's host name to the addresses asked, in order. */
public interface DnsResolver {
    List<String> resovle(String domainName);
}
