/*
 * Collects a provider class and client credentials through chained setters, then build turns them
 * into an AuthFlow. The setters may be called in any order and more than once, and the last value
 * wins. Values never set reach OAuthConfig as null.
 */
package com.norratia.android.server.api;

import com.norratia.oauth.flow.AuthFlow;
import com.norratia.oauth.provider.OAuthProvider;
import com.norratia.oauth.provider.OAuthProvider2;

/**
 * Builds the sign-in flow of a platform from its provider class and client credentials.
 */
public final class OAuthClientBuilder {
    private Class<?> providerClass;
    private String apiKey;
    private String apiSecret;
    private String scope;
    private String callback;

    public OAuthClientBuilder provider(Class<?> providerClass) {
        this.providerClass = providerClass;
        return this;
    }

    public OAuthClientBuilder apiKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    public OAuthClientBuilder apiSecret(String apiSecret) {
        this.apiSecret = apiSecret;
        return this;
    }

    public OAuthClientBuilder scope(String scope) {
        this.scope = scope;
        return this;
    }

    public OAuthClientBuilder callback(String callback) {
        this.callback = callback;
        return this;
    }

    public AuthFlow build() {
        // OAuthConfig takes callback before scope, the reverse of the builder's field order.
        OAuthConfig config = new OAuthConfig(apiKey, apiSecret, callback, scope);
        try {
            // A new provider is made on each build; newInstance needs an accessible no-argument
            // constructor, and a null providerClass throws NullPointerException here.
            Object provider = providerClass.newInstance();
            // OAuthProvider2 is tried first, so a class implementing both interfaces gets its
            // OAuthProvider2 flow.
            if (provider instanceof OAuthProvider2) {
                return ((OAuthProvider2) provider).createAuthFlow(config);
            }
            // A class implementing neither interface throws an uncaught ClassCastException here.
            return ((OAuthProvider) provider).createAuthFlow(config);
        } catch (InstantiationException e) {
            throw new IllegalArgumentException("Cannot make provider " + providerClass, e);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Cannot make provider " + providerClass, e);
        }
    }
}
