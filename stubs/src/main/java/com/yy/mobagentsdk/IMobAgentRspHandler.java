// Stand-in for the maker's network agent SDK (MobAgentSDK): what it tells of the sign-in service.
package com.yy.mobagentsdk;

public interface IMobAgentRspHandler {
    void handleResponse(byte[] data);

    /** 2 connected, 1 the link failed. */
    void notifyEvent(int connectStatus);

    void syncServerTime(int currentTime);
}
