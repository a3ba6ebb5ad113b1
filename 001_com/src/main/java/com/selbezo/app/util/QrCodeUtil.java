package com.selbezo.app.util;

public class QrCodeUtil {
}
