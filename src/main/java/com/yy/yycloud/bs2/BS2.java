package com.yy.yycloud.bs2;

import com.yy.yycloud.bs2.auth.BS2SessionCredentials;
import com.yy.yycloud.bs2.dns.DnsResolver;

import java.util.LinkedHashMap;
import java.util.Map;

/** The storage service: one call is one HTTP request on /bucket/key. */
public interface BS2 {
    class Call {
        public String bucket;
        public String key;
        public String method;
        public String operation;
        public Map<String, String> query = new LinkedHashMap<>();
        public Map<String, String> headers;
        public byte[] body;
        public BS2SessionCredentials credentials;
        public DnsResolver resolver;
        public Integer retryTimes;
        public Integer retryInterval;
        public Integer connectTimeout;
        public Integer readTimeout;
        public Integer writeTimeout;
    }

    /** The answer's body; a BS2ServiceException when the service refuses or can't be reached. */
    String execute(Call call);
}
