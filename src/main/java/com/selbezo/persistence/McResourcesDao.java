/*
 * Wraps an ORMLite Dao for McResources rows, fetched from DatabaseHelper when the object is built,
 * and runs one query, delete or update per method. Each SQLException is printed and turned into a
 * fallback result: null, -1 or false. save stamps databaseTime on every write, and several list
 * methods sort on that column, newest first. Whether save updates or creates a row depends on a
 * lookup by id, and it keeps a stored positive userId when the incoming record has none.
 */
package com.selbezo.persistence;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.selbezo.model.persistence.McResources;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class McResourcesDao {
	
	/**
	 * Stays null when the lookup in the constructor throws; the methods that test it then return
	 * their fallback value.
	 */
	private Dao<McResources, Long> dao;
	private Context context;
	
	public McResourcesDao(Context context) {
		this.context = context;
		try {
			// A failure here is only printed, so a constructed object may hold no Dao.
			dao = DatabaseHelper.getHelper(context).getDao(McResources.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public int deleteById(long id){
		try {
			// The result is the number of rows removed, so 0 means no row had that id, while -1
			// means there is no Dao or the delete failed.
			if(dao != null)
				return dao.deleteById(id);
		} catch (SQLException e) {
			 e.printStackTrace();
		}
		return -1;
	} 
	
	public McResources getById(long id) {
		try {
			// queryForId gives null when no row has this id, and a failed query also gives null,
			// so callers cannot tell the two apart.
			return dao.queryForId(id);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public McResources findByIdWithStatus(long id) {
		try {
			// Only rows whose status is 1 or 3 qualify; for example, a row with the given id but
			// status 2 yields null.
			Set<Integer> status = new HashSet<Integer>();
			status.add(1);
			status.add(3);
			return dao.queryBuilder().where().in("status", status).and().eq("id", id).queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	//查找指定类型，id，加密类型的资源
	public McResources findByTypeAndIdAndEncryptType(int type, String id, int encryptType){
		// A negative type, or a null or empty id, skips the query and returns null.
		if(type >= 0 && id != null && !id.isEmpty())  
		try {
			List<McResources> list = dao.queryBuilder().where().eq("baseTypeId", type).and().eq("id", id).and().eq("encryptType", encryptType).query();
			// When several rows match, only the first one returned by the query is used.
			if(list != null && list.size() > 0)
				return list.get(0);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public void deleteList(List<McResources> resources){
		if(resources != null)
		try {
			// Rows are removed by the ids of the given objects.
			dao.delete(resources);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public boolean deleteByIds(Collection<Long> ids){
		boolean isSuccess = false; 
		try {
			// deleteIds returns the count removed, so any run that does not throw counts as
			// success, including one that removes 0 rows.
			isSuccess = dao.deleteIds(ids) > -1;
		} catch (Exception e) {
			e.printStackTrace();
			isSuccess = false;
		}
		return isSuccess;
		
	}
	
	public List<McResources> listByBaseType(int baseTypeId) {
		try {
			if(dao != null) {
				QueryBuilder<McResources, Long> qb = dao.queryBuilder();
				qb.where().eq("baseTypeId", baseTypeId);
				// Sorted by descending databaseTime, which save sets to the current time, so the
				// most recently saved row comes first.
				qb.orderBy("databaseTime", false);
 				PreparedQuery<McResources> pq = qb.prepare();
				return dao.query(pq);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 根据类型和资源加密类型查询
	 * @param type 类型id
	 * @param encryptType 加密类型
	 * @return
	 */
	public List<McResources> listByBaseTypeAndEncryptType(int type, int encryptType){
		try {
			List<McResources> list = dao.queryBuilder().where().eq("baseTypeId", type).and().eq("encryptType", encryptType).query();
			// An empty result is returned as null rather than an empty list, so callers see null
			// for both "no rows" and "query failed".
			if(list != null && list.size() > 0)
				return list;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public List<McResources> listByBaseTypeAndEncryptTypeAndUserId(int type, int encryptType, long userId){
		try {
			List<McResources> list = dao.queryBuilder().where().eq("baseTypeId", type).and().eq("encryptType", encryptType).and().eq("userId", userId).query();
			if(list != null && list.size() > 0)
				return list;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 根据类型和版本号模糊查询资源
	 * @param type
	 * @param version
	 * @return
	 */
	public List<McResources> listByBaseTypeAndVersion(int type, String version){
		try {
			if(dao != null) {
				QueryBuilder<McResources, Long> qb = dao.queryBuilder();
				// The version is wrapped in % for a substring match, so "1.2" also matches "1.2.0"
				// and "11.2"; a null version becomes the text "%null%".
				qb.where().eq("baseTypeId", type).and().like("resVersion", "%" + version + "%");
				PreparedQuery<McResources> pq = qb.prepare();
				return dao.query(pq);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 根据类型查询来源(fromWhere)为2的资源
	 * @param type
	 * @return
	 */
	public List<McResources> listByBaseTypeFromSource(int type){
		try {
			if(dao != null) {
				QueryBuilder<McResources, Long> qb = dao.queryBuilder();
				// Restricted to rows whose fromWhere column equals 2.
				qb.where().eq("baseTypeId", type).and().eq("fromWhere", 2);
				qb.orderBy("databaseTime", false);
 				PreparedQuery<McResources> pq = qb.prepare();
				return dao.query(pq);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 根据类型查询最新下载的文件
	 * @param type
	 * @return
	 */
	public List<McResources> listByBaseTypeNewest(int type){
		try {
			if(dao != null) {
				QueryBuilder<McResources, Long> qb = dao.queryBuilder();
				qb.where().eq("baseTypeId", type);
				qb.orderBy("databaseTime", false);
 				PreparedQuery<McResources> pq = qb.prepare();
				return dao.query(pq);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 查询所有具有加密类型的资源(非指定用户)
	 * @param mcUserId
	 * @return
	 */
	public List<McResources> listEncryptedExceptUser(long mcUserId){
		try {
				// Matches encryptType exactly 2 and any userId other than the given one.
				return dao.queryBuilder().where().eq("encryptType", 2).and().not().eq("userId", mcUserId).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 根据下载类型和资源加密类型查询具有加密类型的资源
	 * @param type
	 * @return
	 */
	public List<McResources> listEncryptedByBaseType(int type){
		try {
			if(dao != null) {
				QueryBuilder<McResources, Long> qb = dao.queryBuilder();
				// Any nonzero encryptType qualifies here, unlike the exact match on 2 above.
				qb.where().not().eq("encryptType", 0).and().eq("baseTypeId", type);
				qb.orderBy("databaseTime", false);
 				PreparedQuery<McResources> pq = qb.prepare();
				return dao.query(pq);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 删除指定类型的资源
	 * @param type
	 * @return
	 */
	public List<McResources> deleteByBaseType(int type) {
		try {
			if(dao != null) {
				QueryBuilder<McResources, Long> qb = dao.queryBuilder();
				qb.where().eq("baseTypeId", type);
				qb.orderBy("databaseTime", false);
				// Rows of the type are loaded first and then deleted as a list; the method returns
				// null on every path, whether or not rows were removed.
				PreparedQuery<McResources> pq = qb.prepare();
				List<McResources> list = dao.query(pq);
				if(list != null && list.size() > 0){
					dao.delete(list);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 修改指定资源的sex字段
	 * @param id 资源id
	 * @param sex
	 * @return
	 */
	public int updateSex(long id, String sex) {
		try {
			if(dao != null) {
				UpdateBuilder<McResources, Long> builder = dao.updateBuilder();
				builder.where().eq("id", id);
				// Only the sex column is written; the result is the number of rows changed, or -1
				// on failure.
				builder.updateColumnValue("sex", sex);
				return builder.update();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return -1;
	}
	/**
	 * 保存资源
	 * @param resources
	 */
	public void save(McResources resources) {
		try {
			if(dao != null){
				// The timestamp is set before the branch, so both an update and a create record
				// the current time.
				resources.setDatabaseTime(System.currentTimeMillis());
				McResources r = getById(resources.getId());
				if(r != null) {
					// A stored positive userId is kept when the incoming one is 0 or less; for
					// example, stored 42 and incoming 0 saves with 42.
					if(resources.getUserId() <= 0  && r.getUserId() > 0)
						resources.setUserId(r.getUserId());
					dao.update(resources);
				} else {
					dao.create(resources);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
