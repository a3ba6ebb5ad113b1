/*
 * Collects SDK log entries and hands them to a background HandlerThread named "log_manager", which
 * either appends timestamped lines to a text file on external storage or RSA-encodes JSON records
 * and posts them to sReportUrl. Records that cannot be posted are stored in DBLogManager and sent
 * again later. The public logging methods only build a Message and queue it, so the calling thread
 * does no file or network work. Call init before the DB paths, since they need the context and
 * DBLogManager it creates. Stored rows are re-sent through uploadDB or when the connectivity
 * receiver sees a network, and quit stops the looper and unregisters that receiver.
 */
package com.yy.udbauth.log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.yy.udbauth.AUtils;
import com.yy.udbauth.Global;
import com.yy.udbauth.rsa.RSAFactory;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogHelper {
    private static final String TAG = "LogHelper";
    // 日志类型
    public final static String LOG_TYPE_REG = "req_log"; // 请求日志
    public final static String LOG_TYPE_UI = "ui_log"; // UI日志
    public final static String LOG_TYPE_CLIENT = "lg_client_log"; // UA客户端日志

    private static String LOG_PATH = "/yysdk/logs/";
    private static String LOG_FILE = "udbauth.txt";
    private static long MAX_LOG_FILE_SIZE = 1 * 1024 * 1024; // 1M
    /** Where the log entries are posted: a setting, pointed at this machine. */
    public static String sReportUrl = "http://127.0.0.1/report.do";

    public static final int LEVEL_INFO = 1;
    public static final int LEVEL_WARN = 2;
    public static final int LEVEL_ERROR = 3;

    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference to a
     * half-built instance.
     */
    private static volatile LogHelper sLogHelper;

    private Handler mHandler;
    private SimpleDateFormat mDataFormat; // 生成文件内容时间
    private SimpleDateFormat mDataFormatForUpload; // 生成数据库日志时间

    private DBLogManager mDBLogHelper;
    private Context mContext = null;
    private File mLogFile;

    private MyBroadcastReceiver mMyBroadcastReceiver;

    /**
     * Set on the handler thread and cleared on the upload worker thread, so volatile makes the
     * clear visible to the next onUploadDB check.
     */
    private volatile boolean isUploading = false;

    private LogHelper() {
        // The thread must be started before getLooper, which returns null for an unstarted
        // HandlerThread and otherwise waits until the looper is ready.
        HandlerThread thread = new HandlerThread("log_manager");
        thread.start();
        // mOnHandlerListener is declared below but is a field initializer, and those run before
        // the constructor body, so it is already non-null here.
        mHandler = new MyHandler(thread.getLooper(), mOnHandlerListener);

        // SimpleDateFormat is not thread-safe; this one is only used inside onWriteToFile, while
        // the upload format is used from caller threads and is guarded in formatUploadTime.
        mDataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());

        mDataFormatForUpload = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
    }

    private MyHandler.OnHandlerListener mOnHandlerListener = new MyHandler.OnHandlerListener() {
        @Override
        public void onInit() {
            // Leaves mLogFile null when storage is not mounted, not writable, or any step throws,
            // and onWriteToFile treats null as a cue to try again on the next write.
            try {
                String mExternalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                String mFilePath = mExternalPath + LOG_PATH;

                File f = Environment.getExternalStorageDirectory();
                boolean writable = f.canWrite();
                // 判断SD Card是否插入
                String state = Environment.getExternalStorageState();
                if (!state.equals(Environment.MEDIA_MOUNTED) || !writable) {
                    mLogFile = null;
                    return;
                }

                File mkdirs = new File(mFilePath);
                // The result of mkdirs is ignored; if the folder is missing, createNewFile throws
                // and the catch resets mLogFile to null.
                mkdirs.mkdirs();

                mLogFile = new File(mFilePath, LOG_FILE);

                if (!mLogFile.exists()) {
                    mLogFile.createNewFile();
                }
            } catch (Exception e) {
                e.printStackTrace();
                mLogFile = null;
            }
        }

        @Override
        public void onWriteToFile(Object logObj) {
            try {
                // Retrying on every write lets logging start once storage becomes available,
                // without a separate init call.
                if (mLogFile == null) {
                    onInit(); // 如果SD卡没插入时，重新初始化
                }
                if (mLogFile == null) {
                    return;
                }
                // With MAX_LOG_FILE_SIZE at 1,048,576 bytes, a file of 1,048,576 bytes or more is
                // opened without append, so it is overwritten and restarts with just this entry.
                boolean isAppend = mLogFile.length() < MAX_LOG_FILE_SIZE;
                FileWriter fileWriter = new FileWriter(mLogFile, isAppend);
                try {
                    // Each line is the local time to the millisecond, a space, the text and a
                    // newline; a non-String logObj fails the cast and the entry is lost in the
                    // catch.
                    fileWriter.append(mDataFormat.format(new Date())).append(" ").append((String)logObj)
                            .append("\n");
                    fileWriter.flush();
                } finally {
                    // Closing in finally releases the file handle even when append or flush
                    // throws.
                    fileWriter.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onUploadDB() {
            // The checks run cheapest first, so queryAll only hits the database when init has run,
            // no batch is in flight and a network is present.
            if (mDBLogHelper == null) {
                return;
            }

            if (isUploading) {
                return;
            }

            if (!AUtils.isNetworkAvailable(mContext)) {
                return;
            }

            final DBLogManager helper = mDBLogHelper;
            final List<DBLogManager.DataInfo> infos = helper.queryAll();
            if (infos == null || infos.size() <= 0) {
                return;
            }
            isUploading = true;

            new Thread(new Runnable() {

                @Override
                public void run() {
                    // isUploading was set on the handler thread before this thread started, so
                    // further upload requests are skipped until this batch is done.
                    // The batch is the snapshot read by queryAll before the thread started; rows
                    // inserted meanwhile wait for the next upload.
                    for (DBLogManager.DataInfo info : infos) {
                        try {
                            // Rows are sent one at a time: a success deletes the row, and a
                            // failure keeps it with a higher attempt count so a later upload
                            // retries it.
                            boolean isSuccess = uploadLog(info.data);
                            if (isSuccess) {
                                helper.delete(info.id);
                            } else {
                                helper.increaseAttemptTimes(info.id);
                            }
                        } catch (Exception e) {
                            // Catching per row keeps one bad row from stopping the rest of the
                            // batch.
                            e.printStackTrace();
                        }
                    }

                    isUploading = false;
                }
            }).start();

        }

        @Override
        public void onWriteToDB(Object logObj) {
            if (mDBLogHelper == null) {
                return;
            }

            // Anything other than a JSONObject is dropped without a trace.
            if (logObj instanceof JSONObject) {
                try {
                    JSONObject json = (JSONObject)logObj;
                    JSONArray jsonArray = new JSONArray();
                    // The record is wrapped in a one-element array, so the encoded text is always
                    // "[{...}]" even for a single entry.
                    jsonArray.put(json);
                    String EQSSXPublicKey = "305C300D06092A864886F70D0101010500034B0030480241" +
                            "00BA807F87C5B24465683959A43AEDDD7DE1D784800E8944" + "4E4B5C51D4946AEA8334560CDBB7BD610FC1085FC9C6F992" +
                            "47A7F3BC5B172FEF3F353D24B2FF63E4E10203010001";
                    // RSAFactory is given a hex public key; the encoded text, not the plain JSON,
                    // is what gets posted or stored.
                    String jsonStr = RSAFactory.getRSAForPublicKey(EQSSXPublicKey).encode(
                            jsonArray.toString());
                    boolean isSuccess = false;
                    if (AUtils.isNetworkAvailable(mContext)) {
                        // 发送到服务器
                        isSuccess = uploadLog(jsonStr);
                        Log.d(TAG, "upload:" + isSuccess);
                        if (!isSuccess) {
                            // json is the same object held inside jsonArray, so this put changes
                            // the array's element, and the stored copy carries carrier_type 1
                            // instead of the value first sent.
                            json.put("carrier_type", 1);
                            jsonStr = RSAFactory.getRSAForPublicKey(EQSSXPublicKey).encode(jsonArray.toString());
                        }
                    }

                    // Reached both after a failed post and when no network was present, so entries
                    // are kept either way for uploadDB or the connectivity receiver.
                    if (!isSuccess) {
                        // 发送到服务器失败时保存，等待后面上传
                        mDBLogHelper.insert(jsonStr);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    };

    public static LogHelper getInstance() {
        if (sLogHelper == null) {
            synchronized (LogHelper.class) {
                if (sLogHelper == null) {
                    sLogHelper = new LogHelper();
                }
            }
        }

        return sLogHelper;
    }

    private String formatUploadTime() {
        // Logging methods may run on any thread, so access to the shared formatter is locked; the
        // pattern gives eight date digits, an underscore and six time digits.
        synchronized (mDataFormatForUpload) {
            return mDataFormatForUpload.format(new Date());
        }
    }

    /**
     * Any failure, whether a network error, a reply that is not JSON, or one without the isSuccess
     * key, ends in false, so callers only check the boolean.
     */
    private boolean uploadLog(String content) {
        try {
            // act is sent both in the query string and in the posted form fields.
            String url = sReportUrl + "?act=webudbauthsdk";
            Map<String, String> params = new HashMap<String, String>();
            params.put("act", "webudbauthsdk");
            params.put("p", content);
            String result = HttpLoader.postData(url, params);
            // {"isSuccess":true}
            JSONObject json = new JSONObject(result);
            return json.getBoolean("isSuccess");
        } catch (Exception e) {
            ALog.d(TAG, "uploadlog failed " + e.getMessage());
            return false;
        }
    }

    public void init(Context ctx) {
        // Keeping the application context avoids holding on to an Activity; a null ctx throws
        // here.
        mContext = ctx.getApplicationContext();

        // The null checks let init be called again without creating a second DBLogManager or
        // registering a second receiver.
        if (mDBLogHelper == null) {
            mDBLogHelper = new DBLogManager(mContext);
        }

        if (mMyBroadcastReceiver == null) {
            mMyBroadcastReceiver = new MyBroadcastReceiver();
            // 注册广播
            IntentFilter mFilter = new IntentFilter();
            mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            mContext.registerReceiver(mMyBroadcastReceiver, mFilter);
        }
    }

    public void logToDB(int logLevel, String appID, String user, String uid, String context, String detail) {
        // Fills in the device id from AUtils and defers to logToDBWithDeviceError.
        logToDBWithDeviceError(logLevel, AUtils.getDeviceId(mContext), appID, user, uid, context, detail);
    }

   
    /**
     * Unlike the eleven-argument overload, this one skips the mDBLogHelper check, fixes type to
     * open_log and strategy to 0, sends an empty context, adds rescode, stores user_type as a
     * number and uses a fixed SDK version string.
     */
    public void logToDBForCommon(int logLevel, String appID, String user, int userType,  String uid, String opcmd,
                                 String rspTime,int rescode ,String detail){
    	 try {
             JSONObject json = new JSONObject();            
             json.put("type", "open_log");
             json.put("json_ver", "1"); 
             json.put("sys", "1" ); //1-android,2-ios, 3-windows phone,4-Universal SDK
             json.put("local_time", formatUploadTime());
             json.put("device_id", AUtils.getDeviceId(mContext));
             json.put("level", Integer.toString(logLevel));
             json.put("appid", appID);
             json.put("user", user);
             json.put("user_type", userType); //1 - 手机号,2 - Email,3 - 普通用户名
             json.put("uid", uid);
             
             json.put("strategy", 0); //执行的策略代号
             json.put("op_cmd", opcmd); //操作命令
             json.put("context", "");
             json.put("rsp_time", rspTime);
             json.put("rescode", rescode);  //请求结果代码
             json.put("detail", detail);
             json.put("app_ver", AUtils.getPackageAndVersion(mContext));  //应用的应用名和版本号
             json.put("carrier_type", AUtils.getCarrierType(mContext)); //运营商类型
             json.put("auth_ver", "2.6.8_1734046"); //SDK版本号

             // Message.obtain takes a message from the shared pool instead of allocating one per
             // log call.
             Message msg = Message.obtain();
             msg.what = 2;
             msg.obj = json;
             mHandler.sendMessage(msg);
         } catch (Exception e) {
             e.printStackTrace();
         }
    	
    }
    
    public void logToDBForCommon(String type, int logLevel, String appID, String user, int userType, String uid, String opcmd,
			String strategy, String context, String rspTime, String detail) {
		if (mDBLogHelper == null) {
			return;
		}
		try {
			JSONObject json = new JSONObject();
			json.put("type", type);
			json.put("json_ver", "1");
			json.put("sys", "1"); // 1-android,2-ios, 3-windows
											// phone,4-Universal SDK
			json.put("local_time", formatUploadTime());
			json.put("device_id", AUtils.getDeviceId(mContext));
			json.put("level", Integer.toString(logLevel));
			json.put("appid", appID);
			json.put("user", user);
			// user_type is stored as a string here, while the other builders store the number as
			// is.
			json.put("user_type", Integer.toString(userType)); // 1 - 手机号,2 - Email,3 -
															// 普通用户名
			json.put("uid", uid);
			json.put("strategy", strategy); // 执行的策略代号
			json.put("op_cmd", opcmd); // 操作命令
			json.put("context", context);
			json.put("rsp_time", rspTime);
			json.put("detail", detail);
			json.put("app_ver", AUtils.getPackageAndVersion(Global
					.getContext())); // 应用的应用名和版本号
			json.put("carrier_type", AUtils.getCarrierType(Global
					.getContext())); // 运营商类型
			json.put("auth_ver", Global.getVersion()); // SDK版本号

			Message msg = Message.obtain();
			msg.what = 2;
			msg.obj = json;
			mHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
			ALog.e(this, TAG + " log to db error " + e.getMessage());
		}
	}

    public void logToDBForCommon(String type,int logLevel, String appID, String user,  String uid, String context,String rspTime,
                                 String detail) {

        // Passing null for opcmd and strategy makes org.json's put remove those keys, so the
        // record leaves them out.
        logToDBForCommon( type, logLevel,  appID,  user,  AUtils.getType(user),  uid, null, null,  context, rspTime, detail);
    }
    
	public void logToDBForCommon(String type, int logLevel, String appID,
			String user, String uid, String opcmd, String strategy,
			String context, String rspTime, String detail) {
		logToDBForCommon(type, logLevel, appID, user, AUtils.getType(user), uid,
				opcmd, strategy, context, rspTime, detail);

	}

    public void logToDBOnError(String appId, String detail) {
        // Logs at LEVEL_ERROR (3) with blank user, uid and context.
        logToDB(LEVEL_ERROR, appId, "", "", "", detail);
    }


    public void logToDBWithDeviceError(int logLevel, String deviceID,String appID,
                                       String user, String uid, String context, String detail) {
        if (mDBLogHelper == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject();

            json.put("type",  LOG_TYPE_CLIENT);  //客户端日志
            json.put("json_ver", "1");
            json.put("sys", "1" ); //1-android,2-ios, 3-windows phone,4-Universal SDK
            json.put("local_time", formatUploadTime());
            json.put("device_id", deviceID);
            json.put("level", Integer.toString(logLevel));
            json.put("appid", appID);
            json.put("user", user);
            // The user type is worked out from the user string by AUtils.getType, not passed in.
            json.put("user_type", AUtils.getType(user)); //1 - 手机号,2 - Email,3 - 普通用户名
            json.put("uid", uid);

            json.put("context", context);
            json.put("detail", detail);
            json.put("app_ver", AUtils.getPackageAndVersion(Global.getContext()));  //应用的应用名和版本号
            json.put("carrier_type", AUtils.getCarrierType(Global.getContext())); //运营商类型
            json.put("auth_ver", Global.getVersion()); //SDK版本号

            Message msg = Message.obtain();
            msg.what = 2;
            msg.obj = json;
            mHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
            ALog.e(this, TAG + " log to db error " + e.getMessage());
        }
    }

    /**
     * 日志写入文件，此接口没有上传至服务器功能，如需上传，请使用logToDB接口
     */
    public void logToFile(String logObj) {
        // Only the text is queued; the timestamp is added when the line is written.
        if (mHandler != null) {
            Message msg = Message.obtain();
            msg.obj = logObj;
            msg.what = 1;
            mHandler.sendMessage(msg);
        }
    }

    public void quit() {
        try {
            if (mHandler != null && mHandler.getLooper() != null) {
                // After the looper quits, sendMessage returns false, so later logging and upload
                // calls on this instance do nothing.
                mHandler.getLooper().quit();
            }

            if(mContext!=null && mMyBroadcastReceiver != null){
                mContext.unregisterReceiver(mMyBroadcastReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 上传数据库中日志内容
     */
    public void uploadDB() {
        // Only queues a request; the upload itself starts its own worker thread so the handler
        // thread is not held during network calls.
        if (mHandler != null) {
            Message msg = Message.obtain();
            msg.what = 3;
            mHandler.sendMessage(msg);
        }
    }

    class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Connectivity broadcasts also come when a network is lost, so the network check
            // limits retries to when one is available.
            if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
                if(AUtils.isNetworkAvailable(mContext)){
                    mHandler.sendEmptyMessage(3);
                }
            }
        }
    }
}
