/*
 * Stores system messages per user, listing them newest first by sendDate or fetching one by
 * messageId. save inserts when id is null and updates otherwise. SQL errors are printed and become
 * null or false.
 */
package com.selbezo.persistence;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.selbezo.model.persistence.MessageSystemList;

import java.sql.SQLException;
import java.util.List;

/***
 * 消息列表
 * 
 */
public class MessageSystemListDao {
	private Context context;
	private Dao<MessageSystemList, Integer> dao;

	public MessageSystemListDao(Context context) {
		this.context = context;
		try {
			dao = DatabaseHelper.getHelper(context).getDao(
					MessageSystemList.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/***
	 * 根据用户id查询系统消息列表
	 * 
	 * @param userID
	 * @return
	 */
	public List<MessageSystemList> findByUserId(long userID) {
		try {
			QueryBuilder<MessageSystemList, Integer> qb = dao.queryBuilder();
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
			// The row count is ignored, so a missing id still returns true, and only an exception
			// gives false.
			dao.deleteById(id);
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/***
	 * 保存系统消息
	 * 
	 * @param messageSys
	 * @return
	 */
	public boolean save(MessageSystemList messageSys) {
		if (messageSys == null)
			return false;
		try {
			// A null id marks a record that has not been stored yet.
			if (messageSys.id == null) {
				dao.create(messageSys);
			} else {
				dao.update(messageSys);
			}

			return true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	public MessageSystemList findByMessageId(int messageId) {
		// Negative ids skip the query and return null.
		if(messageId<0)
			return null;
		try {
			List<MessageSystemList> list = dao.queryBuilder()
					.where()
					.eq("messageId", messageId).query();
			// If several rows share the messageId, only the first is returned.
			if (list != null && list.size() > 0) {
				return list.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
}
