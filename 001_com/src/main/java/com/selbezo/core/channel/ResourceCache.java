package com.selbezo.core.channel;

public class ResourceCache {
}
