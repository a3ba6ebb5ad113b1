/*
 * Persists VideoDownLoadItem rows, which have Integer ids, through ORMLite. save creates a row
 * when the id is null and updates it otherwise, setting updateTime in both cases. Lookups by vid
 * or url return the first match, or null when the key is null or empty. Listing returns the newest
 * createTime first.
 */
package com.selbezo.persistence;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.selbezo.model.persistence.VideoDownLoadItem;

import java.sql.SQLException;
import java.util.List;

public class VideoDownloadDao
{
	private Context context;

	/**
	 * ormlite接口
	 */
	private Dao<VideoDownLoadItem, Integer> dao;

	/**
	 * 构造函数
	 * 
	 * @param context
	 */
	public VideoDownloadDao(Context context)
	{
		this.context = context;
		try
		{
			dao = DatabaseHelper.getHelper(context).getDao(VideoDownLoadItem.class);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 保存资源
	 * 
	 * @param video
	 */
	public boolean save(VideoDownLoadItem video)
	{
		if (video == null)
			return false;
		try
		{
			// A null id is treated as a row not yet stored; any non-null id is passed to update,
			// which changes nothing if no row has that id.
			if (video.getId() == null)
			{
				video.setUpdateTime(System.currentTimeMillis());
				dao.create(video);
			}
			else
			{
				video.setUpdateTime(System.currentTimeMillis());
				dao.update(video);
			}
			return true;
		} catch (SQLException e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 根据下载链接编号获取下载内容
	 * @param id 下载链接编号
	 * @return
	 */
	public VideoDownLoadItem findByVid(String id)
	{
		if (id != null && !id.isEmpty())
			try
			{
				// When several rows share a vid, only the first one returned by the query is used.
				List<VideoDownLoadItem> list = dao.queryBuilder().where().eq("vid", id).query();
				if (list != null && list.size() > 0)
					return list.get(0);
			} catch (SQLException e)
			{
				e.printStackTrace();
			}
		return null;
	}
	
	/**
	 * 根据下载链接获取下载内容
	 * @param url
	 * @return
	 */
	public VideoDownLoadItem findByUrl(String url)
	{
		if (url != null && !url.isEmpty())
		{
			try
			{
				// A url matching no row gives null, the same as a failed query.
				List<VideoDownLoadItem> list = dao.queryBuilder().where().eq("url", url).query();
				if (list != null && list.size() > 0)
					return list.get(0);
			} catch (SQLException e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * 获取数据库所有下载内容
	 * @return
	 */
	public List<VideoDownLoadItem> listByCreateTime()
	{
		try{
			// Sorted by descending createTime, so the latest download comes first.
			return dao.queryBuilder().orderBy("createTime", false).query();
		}catch(SQLException e){
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 根据编号删除下载内容
	 * @param id 编号
	 * @return
	 */
	public boolean deleteById(int id)
	{
		// Returns true whether or not a row was removed, and false when the delete throws.
		try
		{
			dao.deleteById(id);
		} catch (SQLException e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
