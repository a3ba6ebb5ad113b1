package com.selbezo.util;

public class DeviceInfoHelper {
}
