/*
 * Stores reply messages per user, each tagged with a subType, and serves counts, full lists and
 * pages for one subType or for a pair of them, newest first by sendDate. The two-subtype queries
 * build the same user condition as the single ones, with an OR over subType. findByMessageId
 * fetches one message, and save inserts or updates depending on whether id is null. SQL errors
 * become 0, null or false.
 */
package com.selbezo.persistence;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.selbezo.model.persistence.MessageReplyList;

import java.sql.SQLException;
import java.util.List;

/***
 * 消息列表
 * 
 */
public class MessageReplyListDao {
	private Context context;
	private Dao<MessageReplyList, Integer> dao;

	public MessageReplyListDao(Context context) {
		this.context = context;
		try {
			dao = DatabaseHelper.getHelper(context).getDao(
					MessageReplyList.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/***
	 * 根据用户id和消息类型查询总数
	 * 
	 * @param userID
	 * @param typeA
	 * @param typeB
	 * @return
	 */
	public long countByUserAndSubTypes(long userID, int typeA, int typeB) {
		try {
			// ORMLite combines clauses left to right, so this reads (subType = typeB OR subType =
			// typeA) AND userId = userID. With typeA 1, typeB 2 and user 7, it counts the rows of
			// user 7 whose subType is 1 or 2.
			return dao.queryBuilder().where().eq("subType", typeB).or()
					.eq("subType", typeA).and().eq("userId", userID).countOf();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/***
	 * 根据用户id和消息类型查询消息列表
	 * 
	 * @param userID
	 * @param type
	 * @return
	 */
	public List<MessageReplyList> findByUserAndSubType(long userID, int type) {
		try {
			QueryBuilder<MessageReplyList, Integer> qb = dao.queryBuilder();
			qb.orderBy("sendDate", false);
			qb.where().eq("userId", userID).and().eq("subType", type);
			return qb.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/***
	 * 根据用户id和消息类型查询消息列表[分页器查找]
	 * 
	 * @param userID
	 * @param typeA
	 * @param typeB
	 * @param offset
	 * @param rows
	 * @return
	 */
	public List<MessageReplyList> findPageByUserAndSubTypes(long userID,
			int typeA, int typeB, long offset, long rows) {

		try {
			QueryBuilder<MessageReplyList, Integer> qb = dao.queryBuilder();
			// Paging applies after the descending sort, so offset 0 with rows 20 gives the 20
			// newest matching messages.
			qb.offset(offset).limit(rows);
			qb.orderBy("sendDate", false);
			// The grouping is the same as in countByUserAndSubTypes, so the pages add up to that
			// count.
			qb.where().eq("subType", typeB).or().eq("subType", typeA).and()
					.eq("userId", userID);
			return qb.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;

	}

	/***
	 * 根据用户id和消息类型查询消息列表[分页器查找]
	 * 
	 * @param userID
	 * @param type
	 * @param offset
	 * @param rows
	 * @return
	 */
	public List<MessageReplyList> findPageByUserAndSubType(long userID,
			int type, long offset, long rows) {

		try {
			QueryBuilder<MessageReplyList, Integer> qb = dao.queryBuilder();
			qb.offset(offset).limit(rows);
			qb.orderBy("sendDate", false);
			qb.where().eq("userId", userID).and().eq("subType", type);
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
			// A true result means only that no exception occurred; a missing id still counts as
			// deleted.
			dao.deleteById(id);
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/***
	 * 保存回复消息
	 * 
	 * @param messageCom
	 * @return
	 */
	public boolean save(MessageReplyList messageCom) {
		if (messageCom == null)
			return false;
		try {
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

	public long countByUserAndSubType(long userId, int subType) {
		try {
			return dao.queryBuilder().where().eq("userId", userId).and().eq("subType", subType).countOf();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public MessageReplyList findByMessageId(int messageId) {
		// Negative ids return null without a query; otherwise the method returns the first match
		// or null.
		if(messageId<0)
			return null;
		try {
			List<MessageReplyList> list = dao.queryBuilder()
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
