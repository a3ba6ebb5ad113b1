package com.selbezo.util;

public class AES {
}
