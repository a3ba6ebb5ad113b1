/*
 * Keeps one last-update record per user and message type, read back singly by user and type or as
 * all rows of a user. save inserts a record whose id is null and updates any other. Errors are
 * printed and become null or false.
 */
package com.selbezo.persistence;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.selbezo.model.persistence.MessageUpdateTimeCounts;

import java.sql.SQLException;
import java.util.List;

/***
 * 最后更新时间
 * 
 */
public class MessageUpdateTimeCountsDao {
	private Context context;
	private Dao<MessageUpdateTimeCounts, Integer> dao;

	public MessageUpdateTimeCountsDao(Context context) {
		this.context = context;
		try {
			dao = DatabaseHelper
					.getHelper(context)
					.getDao(MessageUpdateTimeCounts.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/***
	 * 根据用户id和类型id查询服务器最后更新时间
	 * 
	 * @param userId
	 * @param type
	 * @return
	 */
	public MessageUpdateTimeCounts findByUserAndType(long userId, long type) {
		try {
			List<MessageUpdateTimeCounts> list = dao.queryBuilder()
					.where().eq("userId", userId).and().eq("type", type).query();
			// If several rows match the user and type, only the first is returned; no match or an
			// error gives null.
			if (list != null && list.size() > 0) {
				return list.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/***
	 * 根据用户id查询服务器最后更新时间
	 * 
	 * @param userId
	 * @return
	 */
	public List<MessageUpdateTimeCounts> findByUserId(long userId) {
		try {
			// A user with no rows gets an empty list, and only a query error gives null.
			return dao.queryBuilder().where().eq("userId", userId).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/***
	 * 保存最后更新时间
	 * 
	 * @param record
	 * @return
	 */
	public boolean save(MessageUpdateTimeCounts record) {
		if (record == null)
			return false;
		try {
			if (record.id == null) {
				dao.create(record);
			} else {
				dao.update(record);
			}

			return true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

}
