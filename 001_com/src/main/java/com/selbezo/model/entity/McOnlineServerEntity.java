package com.selbezo.model.entity;

import java.io.Serializable;

public class McOnlineServerEntity implements Serializable {
}
