package com.selbezo.app.util;

public class ClickThrottle {
}
