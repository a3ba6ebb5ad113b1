package com.selbezo.util;

public class LogManager {
}
