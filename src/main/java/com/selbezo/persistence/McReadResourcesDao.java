/*
 * Stores McReadResources rows and lists them by type, newest first, either as entities or as one
 * semicolon-delimited string of names. deleteExpired trims old rows by createTime. The two save
 * methods differ in whether an existing id is updated or left alone.
 */
package com.selbezo.persistence;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.selbezo.model.persistence.McReadResources;

import java.sql.SQLException;
import java.util.List;

public class McReadResourcesDao {
	private Context context;
	private Dao<McReadResources, Integer> dao;
	public McReadResourcesDao(Context context) {
		this.context = context;
		try {
			dao = DatabaseHelper.getHelper(context).getDao(
					McReadResources.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public List<McReadResources> findByType(int type){
		try {
			QueryBuilder<McReadResources, Integer> qb = dao.queryBuilder();
			// Passing false gives newest first. A query error returns null, which joinNamesByType
			// turns into an empty string.
			qb.orderBy("createTime", false);
			qb.where().eq("type", type);
			return qb.query();
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
			return null;
		}

	}

	/***
	 * Deletes entries created more than 30 days ago
	 */
	public void deleteExpired() {
		try {
			DeleteBuilder<McReadResources, Integer> delBuilder = dao.deleteBuilder();
			// The 30L keeps the cutoff arithmetic in long, because 30*24*3600*1000 is
			// 2,592,000,000 ms, which would overflow an int.
			Where<McReadResources, Integer> where = delBuilder.where();
			where.lt("createTime", System.currentTimeMillis()-30L * 24 * 3600 * 1000);
			delBuilder.delete();
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
		}
	}

	public boolean save(McReadResources resources){
		try {
			// An existing id is left unchanged and still reported as saved; saveOrUpdate is the
			// method that overwrites it.
			dao.createIfNotExists(resources);
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}


	public String joinNamesByType(int type) {
		try {
			List<McReadResources> list= findByType(type);
			if(list!=null){
				StringBuffer sb=new StringBuffer();
				// The leading separator plus one after each name wraps every name in semicolons,
				// so names a and b give ";a;b;" and an empty result gives ";".
				sb.append(";");
				for (McReadResources resources:list) {
					sb.append(resources.getName()+";");
				}
				return sb.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	public boolean saveOrUpdate(McReadResources resources){
		try {
			// The primary key is checked first so that a known id is updated in place and any
			// other is inserted.
			if(dao.idExists(resources.getId())){
				dao.update(resources);
			}else{
				dao.create(resources);
			}
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}
	
}
