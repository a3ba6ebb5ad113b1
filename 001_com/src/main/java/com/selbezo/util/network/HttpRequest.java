package com.selbezo.util.network;

public class HttpRequest {
}
