/*
 * Stores official messages per user in an ORMLite table and returns them newest first by sendDate,
 * or singly by messageId. save inserts when id is null and updates otherwise. SQL errors are
 * printed and turned into null or false.
 */
package com.selbezo.persistence;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.selbezo.model.persistence.MessageOfficialList;

import java.sql.SQLException;
import java.util.List;

/***
 * 消息列表
 * 
 */
public class MessageOfficialListDao {
	private Context context;
	private Dao<MessageOfficialList, Integer> dao;

	public MessageOfficialListDao(Context context) {
		this.context = context;
		try {
			dao = DatabaseHelper.getHelper(context).getDao(
					MessageOfficialList.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/***
	 * 根据用户id查询官方消息列表
	 * 
	 * @param userID
	 * @return
	 */
	public List<MessageOfficialList> findByUserId(long userID) {
		try {
			QueryBuilder<MessageOfficialList, Integer> qb = dao.queryBuilder();
			// The user filter is on the userId column; a user with no rows gets an empty list, and
			// only an error gives null.
			qb.orderBy("sendDate", false);
			qb.where().eq("userId", userID);
			return qb.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/***
	 * 删除本地消息
	 * 
	 * @param id
	 * @return
	 */
	public boolean deleteById(int id) {
		try {
			// Returns true whenever no exception occurs, even if no row had that id.
			dao.deleteById(id);
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/***
	 * 保存官方消息
	 * 
	 * @param messageOff
	 * @return
	 */
	public boolean save(MessageOfficialList messageOff) {
		if (messageOff == null)
			return false;
		try {
			if (messageOff.id == null) {
				dao.create(messageOff);
			} else {
				dao.update(messageOff);
			}

			return true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	public MessageOfficialList findByMessageId(int messageId) {
		// Negative ids are rejected without a query, while 0 and above are looked up, returning
		// the first match or null.
		if(messageId<0)
			return null;
		try {
			List<MessageOfficialList> list = dao.queryBuilder()
					.where()
					.eq("messageId", messageId).query();
			if (list != null && list.size() > 0) {
				return list.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	
}
