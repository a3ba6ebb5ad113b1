/*
 * Background thread that deletes every entry in "mctools/user" on external storage except names
 * starting with "contribute_", then removes expired records through McReadResourcesDao.
 */
package com.selbezo.app.task;

import android.os.Environment;

import com.duowan.groundhog.mctools.MyApplication;
import com.selbezo.persistence.McReadResourcesDao;

import java.io.File;

public class UserFileCleaner extends Thread {

	private McReadResourcesDao database;

	
	@Override
	public void run() {
		try {
			File userFolder = new File(Environment
					.getExternalStorageDirectory(), "mctools/user");
			File[] files = userFolder.exists() ? userFolder.listFiles() : null;
			if (files != null) {
				for (File file : files) {
					try {
						// File.delete removes only files and empty folders; a failed delete is not
						// reported.
						if (!file.getName().startsWith("contribute_"))
							file.delete();
					} catch (Exception e) {
                        e.printStackTrace();
                    }
				}
			}

			database = new McReadResourcesDao(MyApplication.getInstance());
			database.deleteExpired();
		} catch (Exception e) {
            e.printStackTrace();
        }
	}


}
