package com.selbezo.compat;

public class RuleApiBridge {
}
