package com.norratia.android;

import android.content.SharedPreferences;

import com.norratia.oauth.flow.AuthFlow;
import com.norratia.oauth.http.AccessToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps the credentials of the share platforms (the tokens a sign-in brought back and the user
 * name) in the SDK's preferences and tells the AuthListeners when a platform signs in or out.
 */
public final class AuthCenter {
    private final List<AuthListener> listeners = new ArrayList<AuthListener>();

    public synchronized void addAuthListener(AuthListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeAuthListener(AuthListener listener) {
        listeners.remove(listener);
    }

    public boolean isConnected(String platform) {
        return Norratia.getSharedPreferences().getBoolean(platform + "_connected", false);
    }

    public String getUsername(String platform) {
        return Norratia.getSharedPreferences().getString(platform + "_username", null);
    }

    /** A stored credential, e.g. "youtube_token"; null when the platform is not signed in. */
    public String getCredential(String key) {
        return Norratia.getSharedPreferences().getString(key, null);
    }

    /**
     * Keeps what a finished sign-in brought back: the flow's token map (token, secret or refresh
     * token and expiry, under the flow's own keys) and the user name read from the platform.
     */
    public void saveCredentials(AuthFlow flow, AccessToken token, String username) {
        String platform = flow.getProviderName();
        SharedPreferences.Editor editor = Norratia.getSharedPreferences().edit();
        for (Map.Entry<String, String> entry : flow.buildTokenMap(token).entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.putString(platform + "_keys", join(flow.buildTokenMap(token).keySet()));
        editor.putString(platform + "_username", username);
        editor.putBoolean(platform + "_connected", true);
        editor.apply();
        notifyAuthChange(platform, true);
        notifyUsernameUpdate(platform);
    }

    /** Signing a platform out also forgets its stored credentials. */
    public void setConnected(String platform, boolean connected) {
        SharedPreferences prefs = Norratia.getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit().putBoolean(platform + "_connected", connected);
        if (!connected) {
            String keys = prefs.getString(platform + "_keys", "");
            for (String key : keys.split(",")) {
                if (key.length() > 0) {
                    editor.remove(key);
                }
            }
            editor.remove(platform + "_keys").remove(platform + "_username");
        }
        editor.apply();
        notifyAuthChange(platform, connected);
    }

    public void notifyAuthChange(String platform, boolean loggedIn) {
        for (AuthListener listener : copy()) {
            listener.onAuthChange(platform, loggedIn);
        }
    }

    public void notifyUsernameUpdate(String platform) {
        for (AuthListener listener : copy()) {
            listener.onUsernameUpdate(platform);
        }
    }

    /** A token that can no longer be refreshed signs its platform out. */
    public void handleRefreshFailure(AuthFlow flow) {
        Norratia.Logger.warn("Refreshing the " + flow.getProviderName() + " token failed, signing out.");
        flow.disconnectAccount();
    }

    private synchronized List<AuthListener> copy() {
        return new ArrayList<AuthListener>(listeners);
    }

    private static String join(Iterable<String> keys) {
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(key);
        }
        return sb.toString();
    }
}
