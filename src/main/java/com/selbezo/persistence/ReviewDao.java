/*
 * Stores TBReview rows through ORMLite and converts between McResources and TBReview by copying
 * the same fifteen fields in each direction. Converting to McResources also sets isReview to true
 * and copies verify. save keeps a row's first databaseTime on later updates, so sorting by that
 * column reflects when the row was first stored. Failures are printed and returned as null or
 * false.
 */
package com.selbezo.persistence;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.selbezo.model.persistence.McResources;
import com.selbezo.model.persistence.TBReview;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

public class ReviewDao {
	
	private Context context; 
	private Dao<TBReview, Long> dao;
	
	public ReviewDao(Context context) {
		this.context = context;
		try {
			dao = DatabaseHelper.getHelper(context).getDao(TBReview.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * McResources columns outside the fifteen copied, such as userId and encryptType, are not
	 * carried into the review.
	 */
	public TBReview toReview(McResources resources){
		if(resources == null)
			return null;
		TBReview review = new TBReview();
		review.setId(resources.getId());
		review.setTitle(resources.getTitle());
		review.setCoverImage(resources.getCoverImage());
		review.setBriefDesc(resources.getBriefDesc());
		review.setDescription(resources.getDescription());
		review.setBaseTypeId(resources.getBaseTypeId());
		review.setTypeId(resources.getTypeId());
		review.setObjectSize(resources.getObjectSize());
		review.setAddress(resources.getAddress());
		review.setCreateTime(resources.getCreateTime());
		review.setPublishTime(resources.getPublishTime());
		review.setStatus(resources.getStatus());
		review.setTypeName(resources.getTypeName());
		review.setDatabaseTime(resources.getDatabaseTime());
		review.setResVersion(resources.getResVersion());
		return review;
	}
	
	public McResources toResources(TBReview review){
		if(review == null)
			return null;
		McResources resources = new McResources();
		resources.setId(review.getId());
		resources.setTitle(review.getTitle());
		resources.setCoverImage(review.getCoverImage());
		resources.setBriefDesc(review.getBriefDesc());
		resources.setDescription(review.getDescription());
		resources.setBaseTypeId(review.getBaseTypeId());
		resources.setTypeId(review.getTypeId());
		resources.setObjectSize(review.getObjectSize());
		resources.setAddress(review.getAddress());
		resources.setCreateTime(review.getCreateTime());
		resources.setPublishTime(review.getPublishTime());
		resources.setStatus(review.getStatus());
		resources.setTypeName(review.getTypeName());
		resources.setDatabaseTime(review.getDatabaseTime());
		resources.setResVersion(review.getResVersion());
		// Only this direction sets isReview and copies verify, which lets callers tell resources
		// built from reviews apart from stored ones.
		resources.isReview = true;
		resources.verify = review.verify;
		return resources;
	}
	
	public List<TBReview> listAll(){
		try {
			// Returns every review, with no filter and no order.
			return dao.queryBuilder().query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 根据类型查询资源
	 * @param baseTypeId
	 * @return
	 */
	public List<TBReview> listByBaseType(int baseTypeId) {
		try {
			if(dao != null) {
				QueryBuilder<TBReview, Long> qb = dao.queryBuilder();
				qb.where().eq("baseTypeId", baseTypeId);
				qb.orderBy("databaseTime", false);
 				PreparedQuery<TBReview> pq = qb.prepare();
				return dao.query(pq);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public boolean deleteById(long id){
		boolean isSuccess = false;
		try {
			// Succeeds whenever the delete does not throw, even if 0 rows match; a null Dao throws
			// and is caught, which gives false.
			isSuccess = dao.deleteById(id) > -1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSuccess;
	}
	/**
	 * 保存资源
	 * @param review
	 */
	public boolean save(TBReview review) {
		if(review == null)
			return false;
		try {
			// The stored row decides the timestamp: an update keeps the original databaseTime, and
			// only a new row gets the current time.
			TBReview r = dao.queryForId(review.getId());
			if(r != null) {
				review.setDatabaseTime(r.getDatabaseTime());
				dao.update(review);
			}else{
				review.setDatabaseTime(System.currentTimeMillis());
				dao.create(review);
			}
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 批量删除资源
	 * @param ids
	 * @return
	 */
	public boolean deleteByIds(Collection<Long> ids) {
		try {
			if(dao != null) {
				// As with deleteById, removing 0 rows still counts as success.
				return dao.deleteIds(ids) > -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
