/*
 * Carries a single public long timestamp and nothing else.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class MessagePrivateSendResponeEntity implements Serializable {
    public long timestamp;
}
