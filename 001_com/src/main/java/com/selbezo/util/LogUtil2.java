package com.selbezo.util;

public class LogUtil2 {
}
