package com.yy.udbauth;

/** How the native sign-in engine reaches the app: requests for the server, events for the UI. */
public interface IUdbAuthCallback {
    void sendReqToServer(int uri, byte[] data);

    void sendEventToUI(int clientId, byte[] proto);
}
