package com.selbezo.pesdk.archive.entity;

import com.selbezo.pesdk.archive.io.NBTTag;
import com.selbezo.pesdk.archive.util.Vector3f;

/**
 * A creature or thing in a world (entities.dat): its type and position. The tags the app does not
 * change are kept and written back as they were.
 */
public class Entity {
    protected NBTTag tag = NBTTag.compound("");
    private int entityTypeId;
    private Vector3f location = new Vector3f(0, 0, 0);

    public int getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(int entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public EntityType getEntityType() {
        return EntityType.getById(entityTypeId);
    }

    public Vector3f getLocation() {
        return location;
    }

    public void setLocation(Vector3f location) {
        this.location = new Vector3f(location.getX(), location.getY(), location.getZ());
    }

    /** Takes the entity's values from its tag in the world file. */
    public void readFrom(NBTTag compound) {
        tag = compound;
        entityTypeId = compound.number("id", 0).intValue();
        NBTTag pos = compound.get("Pos");
        if (pos != null && pos.items().size() == 3) {
            location = new Vector3f(((Number) pos.items().get(0).value).floatValue(),
                    ((Number) pos.items().get(1).value).floatValue(), ((Number) pos.items().get(2).value).floatValue());
        }
    }

    /** The entity's tag with its values put back. */
    public NBTTag toTag() {
        tag.setNumber("id", NBTTag.INT, entityTypeId);
        NBTTag pos = NBTTag.list("Pos", NBTTag.FLOAT);
        pos.items().add(new NBTTag(NBTTag.FLOAT, "", location.getX()));
        pos.items().add(new NBTTag(NBTTag.FLOAT, "", location.getY()));
        pos.items().add(new NBTTag(NBTTag.FLOAT, "", location.getZ()));
        tag.put(pos);
        return tag;
    }
}
