package com.selbezo.compat;

public class ReadwUi {
}
