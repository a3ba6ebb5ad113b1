// Stand-in for the maker's network agent SDK (MobAgentSDK, not served): its log sink.
package com.yy.mobagentsdk;

public interface IMobAgentLogger {
    void log(int level, byte[] msg);
}
