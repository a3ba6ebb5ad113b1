/*
 * Bootstraps the launcher. init stores the config and extension hooks, and checkVersionChanged
 * fills in the launcher version from the region and the installed game version; on later calls it
 * returns true when a freshly built version differs. When the core class cannot be resolved
 * through the context class loader, a plugin file is copied from assets into files/plugin and
 * added to that loader as a secondary dex. This happens either inline or through an AsyncTask
 * watched by a 30-second timeout thread. After that, loadAllServices creates the function, spec
 * and runtime services by class name, and the pluginLoaded and pluginAsyncLoading flags are shared
 * between the calling thread and the background task.
 */
package com.selbezo.pesdk.launcher;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.selbezo.advertising.IMMAdvertisingManager;
import com.selbezo.framework.dl.MultiDex;
import com.selbezo.pesdk.launcher.exception.LauncherMgrInitException;
import com.selbezo.pesdk.launcher.exception.LauncherNotSupportException;
import com.selbezo.pesdk.launcher.impl.LauncherFuncDefault;
import com.selbezo.pesdk.mcfloat.util.LauncherUtil;
import com.selbezo.pesdk.util.LauncherMiscUtil;
import com.selbezo.pesdk.util.McInstallInfoUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class LauncherManagerImpl extends LauncherManager {

	/**
	 * Package of the implementation classes; the four class names below are built from it and
	 * resolved by reflection, so this string must match where those classes actually live.
	 */
	private static String PACKAGE_NAME = "com.selbezo.pesdk.launcher.impl";

	private static String CLZ_NAME_FUNC = PACKAGE_NAME + ".LauncherFuncImpl";
	private static String CLZ_NAME_FUNCSPEC = PACKAGE_NAME + ".LauncherFuncSpecImpl";
	public static String CLZ_NAME_RUNTIME = PACKAGE_NAME + ".LauncherRuntimeImpl";
	private static String CLZ_NAME_CORE = PACKAGE_NAME + ".LauncherCoreImpl";
	
	/**
	 * Set while LoadPluginAsyncTask runs; checkVersionChanged reads it before starting another
	 * task.
	 */
	private boolean pluginAsyncLoading = false; 
	
	/**
	 * Context class loader captured by checkVersionChanged; needLoadPlugin probes it and
	 * loadPlugin injects the plugin dex into it, so both rely on checkVersionChanged having run
	 * first.
	 */
	private ClassLoader classLoader = null;
	
	/**
	 * With calsania true, this instance registers itself and loads services at once; otherwise
	 * services wait for checkVersionChanged. Both paths clear pluginLoaded.
	 */
	public void init(Context context, LauncherConfig config,
			LauncherExtend extend,boolean calsania) {
		if(calsania){
			instance = this;
			launcherConfig = config;
			if (launcherConfig == null) {
				launcherConfig = new LauncherConfig();
			}
			launcherExtend = extend;
			if (launcherVersion != null) {
				launcherVersion.reset();
			}
			loadAllServices(context);
		}else{
			launcherConfig = config;
			if (launcherConfig == null) {
				launcherConfig = new LauncherConfig();
			}
			Log.d("Mc/Launcher", "[init]launcherConfig : " + launcherConfig);
			launcherExtend = extend;
			if (launcherVersion != null) {
				Log.d("Mc/Launcher", "[init]reset launcherVersion ");
				launcherVersion.reset();
			}
		}
		pluginLoaded = false;
	}

	/**
	 * checkVersionChanged reads the region when building the version to compare, so set it before
	 * that call.
	 */
	public void setRegion(int region) {
		launcherConfig.region = region;
	}
	@Override
	public LauncherConfig getConfig() {
		return launcherConfig;
	}

	/**
	 * 加载启动器中的外围服务
	 */
	private void loadAllServices(Context context) {
		Log.i("nadiee", "LauncherManager[loadAllServices]-demo");
		// A first failure is retried once after a one-second pause; if the function service is
		// still null afterwards, LauncherFuncDefault is used so launcherFunc is never left null on
		// this path. Spec and runtime services get no fallback.
		try {
			loadAllServicesInternal(context);
		}catch (Exception e1) {
			e1.printStackTrace();
			try{
				Thread.sleep(1000);
				Log.d("nadiee", "Try to load all services again! after sleep 1s ");
				loadAllServicesInternal(context);
			}catch(Exception e2){
				e2.printStackTrace();
			}finally{
				if(launcherFunc == null){
					Log.d("nadiee", "Fail to load LauncherFunc, just using default!");
					launcherFunc = new LauncherFuncDefault();
				}
			}
		}
	}

	/**
	 * Each service is found by name through the context loader, so in the plugin case loadPlugin
	 * must have added the dex first. A failure partway keeps what was already set: if the spec
	 * class is missing, launcherFunc is new but launcherFuncSpec and launcherRuntime keep their
	 * previous values.
	 */
	private void loadAllServicesInternal(Context context) throws Exception {
		ClassLoader loader = context.getClassLoader();
		Class<?> clz = loader.loadClass(CLZ_NAME_FUNC);
		
		// function service
		launcherFunc = (LauncherFunc) clz.newInstance();
		// hack service
		clz = loader.loadClass(CLZ_NAME_FUNCSPEC);
		launcherFuncSpec = (LauncherFuncSpec) clz.newInstance();
		
		
		// runtime service
		clz = loader.loadClass(CLZ_NAME_RUNTIME);
		launcherRuntime = (LauncherRuntime) clz.newInstance();
	}
	
	public void reportEventParams(Context context, String eventId,
			HashMap<String, String> params) {
		if (launcherExtend != null) {
		}
	}
	
	public void loadExternalScripts() {
		if (launcherExtend != null) {
			launcherExtend.loadExternalScripts();
		}
	}

	public void reportEvent(Context context, String eventId,
			String eventDesc) {
		if (launcherExtend != null) {
			launcherExtend.reportEvent(context, eventId, eventDesc);
		}
	}

	public void reportCustomEvent(Context context, String eventId,
			Map<String, String> map) {
		if (launcherExtend != null) {
			launcherExtend.reportCustomEvent(context, eventId,map);
		}
	}
	
	public IMMAdvertisingManager getAdvertisingManager() {
		return null;
	}



	/**
	 * The async path sets the flag from a background thread, so it can turn true after
	 * checkVersionChanged has already returned.
	 */
	public boolean isPluginAvailable() {
		return pluginLoaded;
	}

	public boolean checkVersionChanged(Context context, boolean gameStart)
			throws LauncherMgrInitException {
		System.currentTimeMillis();
		// On API 14 and above the async setting is switched off, so any plugin load there runs on
		// the calling thread.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Log.d("Mc/Launcher", "[LauncherManager] forced to close async loading! sdk="+Build.VERSION.SDK_INT);
			launcherConfig.asyncLoadPlugin = false;
		}
		classLoader = context.getClassLoader();
		McInstallInfoUtil.init(context);
		LauncherUtil.init(context);
		// Set only when the first version setup succeeds during a game start, forcing a
		// synchronous load even if async loading is configured.
		boolean needSyncLoad = false;
		if (launcherVersion == null) {
			launcherVersion = new LauncherVersion();
		}
		// First call fills the version in; later calls build a fresh one from the same inputs and,
		// on a mismatch, return true at once without touching the plugin.
		if (launcherVersion.requireInit()) {
			launcherVersion.setVersion(launcherConfig.region, McInstallInfoUtil.getLauncherMcVersion(context));
			if (launcherVersion.requireInit() == false && gameStart) {
				needSyncLoad = true;
			}
		} else {
			LauncherVersion newlv = new LauncherVersion();
			newlv.setVersion(launcherConfig.region, McInstallInfoUtil.getLauncherMcVersion(context));
			if (!launcherVersion.equals(newlv)) {
				return true;
			}
		}
		// When the core class already resolves, the plugin counts as loaded and the services load
		// directly.
		if (needLoadPlugin()) {
			// Synchronous path: any load failure marks the plugin unavailable and surfaces as
			// LauncherMgrInitException, and services are loaded only after a successful load.
			if (launcherConfig.asyncLoadPlugin == false || needSyncLoad) {
				try {
					loadPlugin(context);
					pluginLoaded = true;
				} catch (Exception e) {
					pluginLoaded = false;
					e.printStackTrace();
					throw new LauncherMgrInitException("Fail to load plugin!");
				}
				if (pluginLoaded) {
					loadAllServices(context);
				}
			}
			else {
				// Async path: the task loads on a background thread while a plain thread waits up
				// to 30 s (30 * 1000 ms) for it, cancelling it and clearing pluginAsyncLoading on
				// interruption, failure or timeout. This method returns false without waiting.
				if (!pluginLoaded && !this.pluginAsyncLoading) {
					LoadPluginAsyncTask loadPluginAsyncTask = new LoadPluginAsyncTask(context);
					loadPluginAsyncTask.execute();
					Thread thread = new Thread() {

						@Override
						public void run() {
							try {
								loadPluginAsyncTask.get(30 * 1000, TimeUnit.MILLISECONDS);
							} catch (InterruptedException e) {
								loadPluginAsyncTask.cancel(true);
								pluginAsyncLoading = false;
								e.printStackTrace();
							} catch (ExecutionException e) {
								loadPluginAsyncTask.cancel(true);
								pluginAsyncLoading = false;
								e.printStackTrace();
							} catch (TimeoutException e) {
								loadPluginAsyncTask.cancel(true);
								pluginAsyncLoading = false;
								e.printStackTrace();
							}
						}
						
					};
					thread.start();
				}
			}
		} else {
			pluginLoaded = true;
			loadAllServices(context);
		}
		System.currentTimeMillis();
		return false;
	}

	/**
	 * Background form of the synchronous load: it sets pluginLoaded from the outcome, then loads
	 * the services, and logs exceptions instead of throwing them.
	 */
	class LoadPluginAsyncTask extends AsyncTask {
		
		private Context context;
		
		public LoadPluginAsyncTask(Context context) {
			this.context = context;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			pluginAsyncLoading = true;
			if (needLoadPlugin()) {
				try {
					loadPlugin(context);
					pluginLoaded = true;
				} catch (Exception e) {
					pluginLoaded = false;
					e.printStackTrace();
				}
			} else {
				pluginLoaded = true;
			}
			if (pluginLoaded) {
				try {
					loadAllServices(context);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			pluginAsyncLoading = false;
			return null;
		}
	}

	/**
	 * Uses the presence of the core class as the test: ClassNotFoundException means the plugin dex
	 * has not been added to classLoader yet.
	 */
	private boolean needLoadPlugin() {
		boolean needLoad = false;
		try{
			classLoader.loadClass(CLZ_NAME_CORE);
		} catch (ClassNotFoundException e) {
			needLoad = true;
		}
		return needLoad;
	}
	/**
	 * 加载插件文件。
	 * @throws Exception
	 */
	private void loadPlugin(Context context) throws Exception {
		ApplicationInfo appInfo = LauncherMiscUtil.getApplicationInfo(context);
		
		// Optimized dex output goes under the app data dir, and checkOptimizedDir may delete stale
		// plugin dex files there before the plugin is installed into classLoader.
		File dexOutputDir = new File(appInfo.dataDir, LauncherConstants.DEX_CACHE_FOLDER_NAME);
		if (!dexOutputDir.exists()) {
			dexOutputDir.mkdirs();
		}
		LauncherPluginManager.checkOptimizedDir(context, dexOutputDir);
		
		File pluginFile = preparePluginFile(context);
		ArrayList<File> extraFiles = new ArrayList<File>();
		extraFiles.add(pluginFile);
		MultiDex.installSecondaryDexes(classLoader, dexOutputDir, extraFiles);
	}

	private File preparePluginFile(Context context) throws Exception {
		// The returned file is the copy in the app's internal files dir that loadPlugin hands to
		// MultiDex.
		File dataFolder = context.getFilesDir();
		File pluginFolder = new File(dataFolder, "plugin");
		if (!pluginFolder.exists()) {
			pluginFolder.mkdirs();
		}
		// The asset name comes from launcherVersion, so a version without a plugin is rejected
		// here with LauncherNotSupportException.
		String pluginFileName = launcherVersion.getPluginFileName();
		if (pluginFileName == null) {
			throw new LauncherNotSupportException("No plugin for this version " + launcherVersion.toString());
		}
		// Every "dat" in the name becomes "apk", e.g. "lp1.dat" gives "lp1.apk" with the companion
		// "lp1.apk.dex".
		String filename = pluginFileName.replace("dat", "apk");
		String dexFileName = filename + ".dex";
		File retFile = new File(pluginFolder, filename);
		File dexFile = new File(pluginFolder, dexFileName);
		Log.d("Mc/Launcher", "plugin saved file path : " + retFile);
		boolean needSave = false;
		if (!retFile.exists()) {
			needSave = true;
		}
		// The asset is copied only when the target is missing, unless forceReloadPlugin is set; in
		// that case the old copy and its dex file are deleted first and the copy is redone.
		if (needSave || launcherConfig.forceReloadPlugin) {
			if (launcherConfig.forceReloadPlugin) {
				if (retFile.exists()) {
					Log.d("Mc/Launcher", "to delete existed plugin file!");
					retFile.delete();
				}
				if (dexFile.exists()) {
					Log.d("Mc/Launcher", "to delete existed dex file : " + dexFile.getAbsolutePath());
					dexFile.delete();
				}
			}
			InputStream in = null;
			// Copy errors are logged, the partial file is removed and the error is rethrown.
			try {
				in = context.getResources().getAssets().open(pluginFileName);
				Log.d("Mc/Launcher", "saving plugin File");
				LauncherMiscUtil.saveFile(in, retFile);
			} catch (Exception e) {
				Log.e("Mc/Launcher", "Fail to descrypt and unpack plugin file! " + e.getMessage());
				e.printStackTrace();
				retFile.delete();
				throw e;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return retFile;
	}
	
	/**
	 * 读取输入流中的插件数据，解密后写入目标文件。
	 * @param in	源文件输入流
	 * @param newFile 目标文件
	 * @throws LauncherMgrInitException 
	 */
	private static void descryptAndSaveFile(InputStream in, File newFile) throws LauncherMgrInitException {
		FileOutputStream out = null;
        try
        {
          if (in == null) {
        	  return;
          }
          
          out = new FileOutputStream(newFile);
          byte[] buffer = new byte[in.available()];
          
          // 读取到buffer
          int length = in.read(buffer);
          if (length == -1) {
        	  throw new LauncherMgrInitException("Fail to read plugin file!");
          }
          // 解密buffer数组
          byte[] bs = LauncherMiscUtil.decryptModule(buffer, length);
          if (bs.length == 0) {
        	  throw new LauncherMgrInitException("Failt to descrypt plugin file!");
          }
          out.write(bs);
        } catch (Throwable e) {
      	  e.printStackTrace();
      	  throw new LauncherMgrInitException("Failt to unpack plugin file!");
        }
        finally
        {
          if (out != null) {
            try {
            	out.close();
            } catch (IOException ignored) {
            }
          }
        }
	}

}
