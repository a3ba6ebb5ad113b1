package com.duowan.groundhog.mctools.activity.item;

import com.selbezo.pesdk.archive.entity.EntityType;

import java.io.Serializable;

/**
 * A kind of creature that can be added to a world: its name and type.
 */
public class AnimalDataItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private EntityType animalType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public EntityType getAnimalType() {
        return animalType;
    }

    public void setAnimalType(EntityType animalType) {
        this.animalType = animalType;
    }
}
