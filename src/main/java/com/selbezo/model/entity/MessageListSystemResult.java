/*
 * A list of MessagePublicEntity items together with a long timestamp.
 */
package com.selbezo.model.entity;

import java.io.Serializable;
import java.util.List;

public class MessageListSystemResult implements Serializable {
    public List<MessagePublicEntity> items;
    public long timestamp;
}
