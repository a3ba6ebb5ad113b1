package com.norratia.oauth.http;

import com.norratia.oauth.utils.UrlCodec;

/**
 * One parameter of a query string or form body; parameters sort by name, then by value, as an
 * OAuth 1 signature base string needs.
 */
public final class QueryParam implements Comparable<QueryParam> {
    private final String key;
    private final String value;

    public QueryParam(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String toQueryPair() {
        return UrlCodec.encode(key) + "=" + UrlCodec.encode(value);
    }

    @Override
    public int compareTo(QueryParam other) {
        int byKey = key.compareTo(other.key);
        return byKey != 0 ? byKey : value.compareTo(other.value);
    }
}
