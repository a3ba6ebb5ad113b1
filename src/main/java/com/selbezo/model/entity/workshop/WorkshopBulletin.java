/*
 * Describes one bulletin by id, title, content, createTime and an int topest flag.
 */
package com.selbezo.model.entity.workshop;

import java.io.Serializable;

public class WorkshopBulletin implements Serializable {
    public String content;
    public long createTime;
    public long id;
    public String title;
    public int topest;
}
