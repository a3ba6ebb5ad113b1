// Stand-in for the WeChat SDK's API handle (the old com.tencent.mm.sdk package, not served):
// WeChat can't be had here, so a share request is kept (sent) and answered as not sent.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public interface IWXAPI {
    boolean sendReq(SendMessageToWX.Req req);
}
