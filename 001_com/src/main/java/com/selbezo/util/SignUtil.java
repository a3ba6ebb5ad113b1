package com.selbezo.util;

public class SignUtil {
}
