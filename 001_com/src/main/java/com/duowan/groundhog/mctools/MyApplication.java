package com.duowan.groundhog.mctools;

public class MyApplication extends com.selbezo.base.BaseApp {
    public static MyApplication getInstance() { return null; }
    public static MyApplication getInstence() { return null; }
    public static MyApplication getContext() { return null; }
}
