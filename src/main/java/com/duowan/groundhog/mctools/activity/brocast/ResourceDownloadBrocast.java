/*
 * Receives download-progress broadcasts and, when built with a Handler, records each task's
 * progress in the shared cache for its resource type, or drops the task once it fails. A failed
 * map download also deletes its zip from the map folder. Every broadcast is then forwarded to the
 * Handler as a Message carrying the result, the progress, a type code and the task identity.
 */
package com.duowan.groundhog.mctools.activity.brocast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.selbezo.core.channel.ResourceCache;
import com.selbezo.core.download.DownloadManager2;
import com.selbezo.core.texture.TexturePackManager;

import java.io.File;
import java.io.IOException;

public class ResourceDownloadBrocast extends BroadcastReceiver {

	/**
	 * Without a Handler (the no-argument constructor), onReceive does nothing at all, and no
	 * caches are updated.
	 */
	Handler handler = null;
	
	public ResourceDownloadBrocast(){
		
	}
	
	public ResourceDownloadBrocast(Handler handler){
		this.handler =  handler;
	}
	
	@Override
	public void onReceive(Context context, final Intent intent) {
		if(handler !=null){
			String type = intent.getAction();
			// Missing extras default to result -1 (treated as failure), progress 100 and id -1.
			int result = intent.getIntExtra("result", -1);
			int progress = intent.getIntExtra("progress", 100);
			long id = intent.getLongExtra("id", -1);
			String name = intent.getStringExtra("mapName");
			String version = intent.getStringExtra("version");
			// Sound and unrecognised actions leave this at -1, but a Message is still sent.
			int action = -1;
			// results 0 and 10 mean the download is still running or finished; anything else is a failure
			if(result == 0 || result == 10){
				if (type.equals("PROGRESS_DOWNLOAD_MAP")) {//地图
					ResourceCache.mapTasks.put(id, progress);
					action = 1;
				}else if(type.equals("PROGRESS_DOWNLOAD_SKIN") || type.equals("PROGRESS_DOWNLOAD_JS")){//皮肤和js
					ResourceCache.resourceTasks.put(id, progress);
					if(type.equals("PROGRESS_DOWNLOAD_SKIN")){
						action = 2;
					}else{
						action = 6;
					}
				}else if(type.equals("PROGRESS_DOWNLOAD_TEXTURE")){//纹理
					TexturePackManager.getInstance().setPackState(id, progress);
					action = 4;
				}else if(type.equals("PROGRESS_DOWNLOAD_SOUND")){
					DownloadManager2.getInstance().setProgress(id, progress);
				}else if(type.equals("PROGRESS_DOWNLOAD_ADDON")){
					ResourceCache.resourceTasks.put(id, progress);
					action = 77;
				}
			}else{
				if (type.equals("PROGRESS_DOWNLOAD_MAP")) {//地图
					// Removes the partial archive, e.g. name "castle" gives
					// mctools/map/castle.zip; a name such as "../x" resolves outside mapDir and is
					// left alone.
					File sdDir = Environment.getExternalStorageDirectory();
					File mapDir = new File(sdDir, "mctools/map");
					File file = new File(mapDir, name+".zip");
					if(isInside(mapDir, file) && file.exists()) file.delete();
					ResourceCache.mapTasks.remove(id);
					action = 1;
				}else if(type.equals("PROGRESS_DOWNLOAD_SKIN") || type.equals("PROGRESS_DOWNLOAD_JS")){//皮肤和js
					ResourceCache.resourceTasks.remove(id);
					if(type.equals("PROGRESS_DOWNLOAD_SKIN")){
						action = 2;
					}else{
						action = 6;
					}
				}else if(type.equals("PROGRESS_DOWNLOAD_TEXTURE")){//纹理
					TexturePackManager.getInstance().removePack(id);
					action = 4;
				}else if(type.equals("PROGRESS_DOWNLOAD_SOUND")){
					DownloadManager2.getInstance().removeTask(id);
				}else if(type.equals("PROGRESS_DOWNLOAD_ADDON")){
					ResourceCache.resourceTasks.remove(id);
					action = 77;
				}
			}
			Message msg = handler.obtainMessage();
			msg.arg1 = result;
			msg.arg2 = progress;
			msg.what = action;
			// Packed as "id;name;version", e.g. "5;castle;1.2"; a missing name or version appears
			// as "null".
			msg.obj = id+";"+name +";"+version;
			handler.sendMessage(msg);
		}
	}

	private static boolean isInside(File dir, File file){
		try{
			// The trailing separator stops a sibling folder such as "mapX" from passing the prefix
			// test, and an IOException yields false, so nothing is deleted.
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		}catch(IOException e){
			return false;
		}
	}
	
}
