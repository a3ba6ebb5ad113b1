package com.selbezo.persistence;

import android.content.Context;

import com.selbezo.model.persistence.McResources;

/**
 * The downloaded resources as the texture screens reach them: McResourcesDao's table.
 */
public class TextureDao extends McResourcesDao {

    public TextureDao(Context context) {
        super(context);
    }

    /**
     * The downloaded resource with this id, or null when it is not on the device.
     */
    public McResources findById(Long id) {
        return getById(id);
    }
}
