/*
 * Serializable grouping of ResourceDetailEntity lists into five public fields, addon, map, plugin,
 * skin and texture; any of them may be null.
 */
package com.selbezo.model.entity;

import java.io.Serializable;
import java.util.List;

public class ExpDetailResListEntity implements Serializable {
    public List<ResourceDetailEntity> addon;
    public List<ResourceDetailEntity> map;
    public List<ResourceDetailEntity> plugin;
    public List<ResourceDetailEntity> skin;
    public List<ResourceDetailEntity> texture;
}
