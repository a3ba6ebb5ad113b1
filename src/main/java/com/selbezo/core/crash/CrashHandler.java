/*
 * Catches uncaught exceptions for the whole process, but only when the packer channel read in init
 * equals "dev2"; for any other channel the previous default handler stays in place. On a crash,
 * uncaughtException runs handleException, which fills deviceInfo with the app version and the
 * Build constants, shows a toast from a separate Looper thread, and writes those lines plus the
 * stack traces to a new file under mctools/log/ on external storage. The process is then killed
 * after three seconds. appendLogFile and appendTimestamp are helpers for other callers that are
 * gated on the same channel, and appendLogFile relies on the context stored by init.
 */
package com.selbezo.core.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.selbezo.core.channel.SettingsStore;
import com.selbezo.util.DateUtil;
import com.selbezo.util.LogUtil2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The type Crash handler.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * Whatever default handler was installed before init replaced it; uncaughtException passes a
	 * crash on to it only when handleException returns false.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;
	private static CrashHandler instance;
	private Context context;
	/**
	 * Filled by collectDeviceInfo with the keys versionName, versionCode and each declared Build
	 * field name; a second collection overwrites values under the same keys, and HashMap order
	 * decides the line order in the log.
	 */
	private Map<String, String> deviceInfo = new HashMap<String, String>();
	/**
	 * Gives the time part of crash file names as six dash-separated numbers, year down to second,
	 * so names sort by time.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	/**
	 * Stays null until init or appendLogFile reads it; each write path and the handler install
	 * compare it with "dev2".
	 */
	private String channel = null;

	/**
	 * Instantiates a new Crash handler.
	 */
	private CrashHandler() {
	}

	/**
	 * Gets instance.
	 *
	 * @return the instance
	 */
	public static CrashHandler getInstance() {
		if (instance == null)
			instance = new CrashHandler();
		return instance;
	}

	/**
	 * Returns false only for a null throwable. Otherwise it returns true even when writeCrashLog
	 * fails and returns null, so uncaughtException takes its kill path for every real crash.
	 */
	private boolean handleException(Throwable ex) {
		if (ex == null) {
			return false;
		}
		collectDeviceInfo(context);
		final CrashHandler crashHandler = this;
		// A Toast needs a thread with a prepared Looper, so a fresh thread prepares one and loops,
		// which lets the message show during the three-second sleep in uncaughtException.
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				Toast.makeText(
						crashHandler.context,
						"很抱歉,程序出现异常,即将退出.",
						Toast.LENGTH_SHORT).show();
				Looper.loop();
			}

		}.start();
		writeCrashLog(ex);

		return true;
	}

	/**
	 * Builds "key=value" lines from deviceInfo followed by the stack traces, and writes them to a
	 * new file. Returns that file's name, or null when any step of the file write throws.
	 */
	private String writeCrashLog(Throwable ex) {

		StringBuffer sb = new StringBuffer();
		for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			sb.append(key + "=" + value + "\n");
		}

		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		Throwable cause = ex;
		// Walks the cause chain, printing each link's full trace, until getCause returns null; the
		// do-while means ex itself is always printed once.
		do {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		} while (cause != null);
		printWriter.close();
		sb.append(writer.toString());

		try {
			long timestamp = System.currentTimeMillis();
			String time = dateFormat.format(new Date());

			// Example shape: "crash-" + six-field time + "-" + milliseconds + ".log"; the
			// millisecond suffix keeps two crashes within the same second in separate files.
			String fileName = "crash-" + time + "-" + timestamp + ".log";
			File file = new File(Environment.getExternalStorageDirectory(),"mctools/log/");
			// mkdirs also creates missing parents, so the whole mctools/log path appears on first
			// use.
			if (!file.exists())
				file.mkdirs();
			FileOutputStream fos = new FileOutputStream(file.getAbsoluteFile()+File.separator+fileName);
			fos.write(sb.toString().getBytes());
			fos.close();
			return fileName;
		} catch (Exception e) {
			Log.e("CrashHandler", "an error occured while writing file...", e);
		}
		return null;
	}

	/**
	 * Stack trace to string string.
	 *
	 * @param tr the tr
	 * @return the string
	 */
	public String stackTraceToString(Throwable tr) {
		// Same cause-chain walk as writeCrashLog, but the text is returned instead of written to a
		// file.
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		Throwable cause = tr;
		do {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		} while (cause != null);
		printWriter.close();
		String rest = writer.toString();
		try {
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rest;
	}

	/**
	 * Init.
	 *
	 * @param ctx the ctx
	 */
	public void init(Context ctx) {
		// Stores the context that handleException and appendLogFile use later. The handler is
		// swapped in only when the channel is "dev2", so on any other channel this object never
		// receives crashes.
		context = ctx;
		channel = SettingsStore.getPackerChannel(ctx);
		if (channel != null && channel.equals("dev2")) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	/**
	 * Append log file.
	 *
	 * @param msg      the msg
	 * @param fileName the file name
	 */
	public void appendLogFile(String msg,String fileName) {
		// The channel is read here if init has not cached it yet. Nothing is written unless
		// context and msg are non-null and the channel is "dev2". A null fileName gets a new
		// crash-style name, so each such call creates its own file, while a given name is opened
		// in append mode and grows. Any exception is logged and swallowed.
		try {
			if (channel == null) {
				channel = SettingsStore.getPackerChannel(context);
			}
			if (context != null && msg != null && channel != null && channel.equals("dev2")) {
				if(fileName==null) {
					long timestamp = System.currentTimeMillis();
					String time = dateFormat.format(new Date());
					fileName = "crash-" + time + "-" + timestamp + ".log";
				}
				File file = new File(Environment.getExternalStorageDirectory(),"mctools/log/");
				if (!file.exists())
					file.mkdirs();
				FileOutputStream fos = new FileOutputStream(	file.getAbsoluteFile()+File.separator+fileName, true);
				try {
					fos.write(msg.getBytes());
				} finally {
					fos.close();
				}
			}
		} catch (Exception e) {
			Log.e("CrashHandler", "an error occured while writing file...", e);
		}
	}

	/**
	 * Clear buffer.
	 *
	 * @param sb the sb
	 */
	public void clearBuffer(StringBuffer sb) {
		if(sb!=null) {
			// Leaves the buffer holding a single CRLF rather than empty, so the next appended text
			// starts on a new line.
			sb.delete(0, sb.toString().length());
			sb.append("\r\n");
		}
	}

	/**
	 * Append timestamp.
	 *
	 * @param sb        the sb
	 * @param otherKeys the other keys
	 */
	public void appendTimestamp(StringBuffer sb,String otherKeys) {
		// Does not read the channel itself, so before init nothing is appended. Example: otherKeys
		// "load" appends "load time is" followed directly by the formatted date and CRLF, with no
		// space after "is".
		try {
			if (channel != null && channel.equals("dev2")) {
				sb.append(otherKeys + " time is"
						+ DateUtil.slashDateTime.format(new Date()) + "\r\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 收集设备参数信息
	 *
	 * @param ctx the ctx
	 */
	public void collectDeviceInfo(Context ctx) {
		// Package lookup failure is logged and skipped, and device fields are still gathered.
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
					PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				String versionName = pi.versionName == null ? "null"
						: pi.versionName;
				String versionCode = pi.versionCode + "";
				deviceInfo.put("versionName", versionName);
				deviceInfo.put("versionCode", versionCode);
			}
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil2.error("CrashHandler", "an error occured when collect package info:"+ e.getMessage());
		}
		Field[] fields = Build.class.getDeclaredFields();
		// Each field has its own try, so one failing field is logged and skipped without stopping
		// the rest. get(null) reads static values, and a null value makes toString throw into that
		// catch.
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				deviceInfo.put(field.getName(), field.get(null).toString());
				LogUtil2.info("CrashHandler",field.getName() + " : " + field.get(null));
			} catch (Exception e) {
				LogUtil2.error("CrashHandler","an error occured when collect crash info:" + e.getMessage());
			}
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		LogUtil2.debug("CrashHandler","come into uncaughtException");
		// The original handler runs only when handleException returns false and one was saved;
		// every other case sleeps three seconds, then kills the process and exits with status 1.
		if (!handleException(ex) && defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		} else {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}
	}

}
