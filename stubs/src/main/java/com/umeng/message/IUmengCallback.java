// Stand-in for Umeng push's IUmengCallback: the answer to PushAgent.enable().
package com.umeng.message;

public interface IUmengCallback {
    void onSuccess();

    void onFailure(String code, String message);
}
