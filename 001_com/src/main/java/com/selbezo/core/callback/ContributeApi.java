package com.selbezo.core.callback;

public interface ContributeApi {
}
