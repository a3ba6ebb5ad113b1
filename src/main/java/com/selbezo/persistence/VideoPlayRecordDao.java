/*
 * Keeps VideoPlayRecord rows through ORMLite. listByViewTime returns them with the newest viewTime
 * first, save inserts or updates by id through createOrUpdate, and deleteAll reuses that list to
 * remove rows one at a time.
 */
package com.selbezo.persistence;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.selbezo.model.persistence.VideoPlayRecord;

import java.sql.SQLException;
import java.util.List;

public class VideoPlayRecordDao {
	
	Context context;
	Dao<VideoPlayRecord, Long> dao;
	
	public VideoPlayRecordDao(Context context){
		this.context=context;
		try{
			dao=DatabaseHelper.getHelper(context).getDao(VideoPlayRecord.class);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public List<VideoPlayRecord> listByViewTime(){
		try {
			if(dao!=null){
				QueryBuilder<VideoPlayRecord, Long> qb=dao.queryBuilder();
				qb.orderBy("viewTime", false);
				PreparedQuery<VideoPlayRecord>pq=qb.prepare();
				return dao.query(pq);
			}
		}catch (SQLException e){
			e.printStackTrace();
		}
		return null;
	}
	
	public void save(VideoPlayRecord record){
		try {
			if(dao!=null){
				// createOrUpdate creates a row when no row has the record's id and updates it
				// otherwise.
				dao.createOrUpdate(record);
			}
		}catch (Exception e){
			
		}
	}
	
	public void deleteAll(){
		// An empty list or a failed query leaves the table untouched.
		List<VideoPlayRecord>list=listByViewTime();
		if(list!=null&&!list.isEmpty()&&dao!=null){
			for (VideoPlayRecord r : list) {
				try {
					// Each delete has its own catch, so one failed row does not stop the rest.
					dao.delete(r);
				}catch (Exception e) {}
			}
		}
	}
	
	
	
}
