package com.selbezo.core.callback;

public class ProgressMultipartEntity {
}
