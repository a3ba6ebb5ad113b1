package com.duowan.screenrecorder;

/**
 * One entry of the record white and black lists: a brand, a model (empty for every model) and an
 * SDK rule (empty for every version, or an operator and a version such as ">=21").
 */
public class DeviceRule {
    public String brand;
    public String model;
    public String sdk;

    public DeviceRule(String brand, String model, String sdk) {
        this.brand = brand;
        this.model = model;
        this.sdk = sdk;
    }
}
