/*
 * Holds a reply's code, message and work count; the constructor sets only code and msg, so count
 * starts at 0.
 */
package com.selbezo.model.entity.loginentity;

import java.io.Serializable;

public class UserWorkCountRespone implements Serializable {

    /**返回码*/
    public int code;
    /**返回消息*/
    public String msg;
    /**返回作品数量*/
    public int count;


    public UserWorkCountRespone(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }


}
