package com.selbezo.persistence;

import android.content.Context;

/**
 * The add-on store under the name the add-on export screen gives it: AddonItemDao's table.
 */
public class PersistenceHelper extends AddonItemDao {

    public PersistenceHelper(Context context) {
        super(context);
    }
}
