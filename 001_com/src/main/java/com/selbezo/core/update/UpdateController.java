package com.selbezo.core.update;

public class UpdateController {
}
