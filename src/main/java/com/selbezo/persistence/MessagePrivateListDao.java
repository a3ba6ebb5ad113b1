/*
 * Stores private messages between two users and lists one conversation oldest first by sendDate.
 * save inserts when id is null and updates otherwise, and deleteById reports only whether the
 * delete threw.
 */
package com.selbezo.persistence;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.selbezo.model.persistence.MessagePrivateList;

import java.sql.SQLException;
import java.util.List;

/***
 * 会话详情消息处理
 * 
 */
public class MessagePrivateListDao {
	private Context context;
	private Dao<MessagePrivateList, Integer> dao;

	public MessagePrivateListDao(Context context) {
		this.context = context;
		try {
			dao = DatabaseHelper.getHelper(context).getDao(
					MessagePrivateList.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/***
	 * 根据用户id和用户id查询私信列表
	 * 
	 * @param userId
	 * @param fromUserId
	 * @return
	 */
	public List<MessagePrivateList> findByUsers(long userId,long fromUserId) {
		try {
			QueryBuilder<MessagePrivateList, Integer> qb = dao.queryBuilder();
			// Ascending order returns the conversation in the order it was sent.
			qb.orderBy("sendDate", true);
			// fromUserId is matched against the nativeUserId column, not against a column of its
			// own name.
			qb.where().eq("userId", userId).and().eq("nativeUserId", fromUserId);
			return qb.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/***
	 * 删除本地私信消息
	 * 
	 * @param id
	 * @return
	 */
	public boolean deleteById(int id) {
		try {
			dao.deleteById(id);
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/***
	 * 保存私信消息
	 * 
	 * @param record
	 * @return
	 */
	public boolean save(MessagePrivateList record) {
		if (record == null)
			return false;
		try {
			// A null id means a new record to insert; otherwise the stored row with that id is
			// overwritten.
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
