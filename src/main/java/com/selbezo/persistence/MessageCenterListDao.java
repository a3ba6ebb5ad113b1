/*
 * Caches conversation list entries per logged-in user, whose id goes in the nativeUserId column,
 * while userId holds the other user. Entries are counted, paged or listed newest first by
 * sendDate, or looked up one at a time by type or by the other user. save inserts or updates
 * depending on whether id is null, and SQL errors are printed and turned into 0, null or false.
 */
package com.selbezo.persistence;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.selbezo.model.persistence.MessageCenterList;

import java.sql.SQLException;
import java.util.List;

/***
 * 消息列表
 * 
 */
public class MessageCenterListDao {
	private Context context;
	private Dao<MessageCenterList, Integer> dao;

	public MessageCenterListDao(Context context) {
		this.context = context;
		try {
			dao = DatabaseHelper.getHelper(context).getDao(
					MessageCenterList.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/***
	 * 根据用户id查询用户本地缓存总数
	 * 
	 * @param userID
	 * @return
	 */
	public long countByUserId(long userID) {
		try {
			// Returns 0 both when the user has no rows and when the query fails.
			return dao.queryBuilder().where().eq("nativeUserId", userID)
					.countOf();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/***
	 * 根据用户id和消息类型查询会话消息(只会有一条)
	 * 
	 * @param userID
	 * @param type
	 * @return
	 */
	public MessageCenterList findByTypeAndUser(long userID, int type) {
		try {
			List<MessageCenterList> list = dao.queryBuilder().where()
					.eq("type", type).and().eq("nativeUserId", userID).query();
			// Only the first row is returned even if more match; no match or an error gives null.
			if (list != null && list.size() > 0) {
				return list.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/***
	 * 根据用户id和用户id查询会话消息
	 * 
	 * @param userID
	 *            登录用户
	 * @param userId
	 *            要操作用户
	 * @return
	 */
	public MessageCenterList findByUserId(long userID, long userId) {
		try {
			List<MessageCenterList> list = dao.queryBuilder().where()
					.eq("userId", userId).and().eq("nativeUserId", userID)
					.query();
			if (list != null && list.size() > 0) {
				return list.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/***
	 * 根据用户id分页查询消息列表
	 * 
	 * @param userId
	 * @param offset
	 * @param length
	 * @return
	 */
	public List<MessageCenterList> findPage(long userId, long offset, long length) {
		try {
			QueryBuilder<MessageCenterList, Integer> qb = dao.queryBuilder();
			// offset and limit apply after sorting, so offset 20 with length 10 yields the 21st to
			// 30th newest entries.
			qb.offset(offset).limit(length);
			qb.orderBy("sendDate", false);
			qb.where().eq("nativeUserId", userId);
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
			// The deleted row count is ignored, so an id that matches nothing still returns true.
			dao.deleteById(id);
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/***
	 * 保存社区会话消息
	 * 
	 * @param messageCom
	 * @return
	 */
	public boolean save(MessageCenterList messageCom) {
		if (messageCom == null)
			return false;
		try {
			// A null id means the entry was never stored, so it is inserted; otherwise the row
			// with that id is updated.
			if (messageCom.id == null) {
				dao.create(messageCom);
			} else {
				dao.update(messageCom);
			}

			return true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	public List<MessageCenterList> findByNativeUserId(long nativeUserId) {
		try {
			QueryBuilder<MessageCenterList, Integer> qb = dao.queryBuilder();
			qb.orderBy("sendDate", false);
			qb.where().eq("nativeUserId", nativeUserId);
			return qb.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}


}
