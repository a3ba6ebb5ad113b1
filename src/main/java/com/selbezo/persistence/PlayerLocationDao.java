/*
 * Stores player location points per world name and removes them in bulk by id. The lookup returns
 * an empty list instead of null on error, and insert gives no result at all.
 */
package com.selbezo.persistence;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.selbezo.model.persistence.PlayerLocation;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 玩家点dao
 */
public class PlayerLocationDao {
	private Dao<PlayerLocation, Integer> dao;
	private Context context;

	public PlayerLocationDao(Context context) {
		this.context = context;
		try {
			dao = DatabaseHelper.getHelper(context).getDao(PlayerLocation.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public List<PlayerLocation> findByWorldName(String worldName) {
		try {
			return dao.queryBuilder().where().eq("worldName", worldName)
					.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return new ArrayList<PlayerLocation>();
	}

	public void insert(PlayerLocation playerLocation) {
		try {
			// A failed insert is only printed, so callers get no signal that it did not happen.
			dao.create(playerLocation);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public boolean deleteByIds(Collection<Integer> localePlayerLocation) {
		try {
			int rows = dao.deleteIds(localePlayerLocation);
			// Zero deleted rows still counts as success; only a negative count or an exception
			// gives false.
			if (rows <= -1)
				return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
