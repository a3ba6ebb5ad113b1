/*
 * Sends statistics objects to the HdReport service. Each public report overload tags its stat type
 * with an action name and hands it to doReport. doReport reads the fields declared by the stat's
 * class through reflection, adds application info from ConfigAppInfo and platform details, and
 * submits the result through the shared hdReportApi. The API is set up once in the static block,
 * which runs before any report call; nothing is sent while ConfigStatistic has reporting switched
 * off.
 */
package com.yy.yycloud.bs2.stat;

import com.yy.hdreportsdk.api.HdReportMgr;
import com.yy.hdreportsdk.defs.StatisConfig;
import com.yy.hdreportsdk.defs.StatisContent;
import com.yy.hdreportsdk.defs.interf.IHdReportApi;
import com.yy.yycloud.bs2.conf.ConfigAppInfo;
import com.yy.yycloud.bs2.conf.ConfigStatistic;
import com.yy.yycloud.bs2.stat.model.BS2ClientStat;
import com.yy.yycloud.bs2.stat.model.RequestStat;
import com.yy.yycloud.bs2.stat.model.TxUploadStat;
import com.yy.yycloud.bs2.utility.Logger;

import java.lang.reflect.Field;

public class StatReporter {

    private static IHdReportApi hdReportApi;
    private static Logger log = Logger.getLogger(StatReporter.class);

    static {
        HdReportMgr.setLogOn(false);
        hdReportApi = HdReportMgr.getHdReportApi("YOUR_HDREPORT_APP_ID");
        StatisConfig cfg = hdReportApi.getStatisConfig();
        // The configuration is changed before init is called with it, so the timer setting is
        // already in place when the API starts.
        cfg.setOpenReportTimer(false);
        hdReportApi.init(cfg);
    }

    private static void doReport(Object stat, String act) {		
		try {
			// The switch is read on every call, so turning reports off takes effect on the next
			// report without reinitialising anything.
			if (!ConfigStatistic.isReportOn()) return;
			Class cls = stat.getClass();
			
			 StatisContent content = new StatisContent();
			 StringBuilder logmsg = new StringBuilder();
			 // Only fields declared by the stat's own class are read, and inherited fields are
			 // skipped. Each field name is lowercased to form its key, so a field named retryTimes
			 // is sent as retrytimes.
			 for (Field f: cls.getDeclaredFields()) {
				 try {
					f.setAccessible(true);
					String value = null;
					try {
						// A null field makes toString throw NullPointerException, which is caught
						// so that value stays null and the report goes on.
						value = f.get(stat).toString();
					} catch (NullPointerException e) {
						// null field values are reported as null
					}
					logmsg.append(String.format("%s = %s\n", f.getName().toLowerCase(), value));
					content.put(f.getName().toLowerCase(), value);
				} catch (Exception e) {
					 e.printStackTrace();
					 log.warn("report stat failed, stat act: %s, exception: %s", act, e.toString());
					 // Any other failure on a single field drops the whole report. Nothing has
					 // been sent yet, so returning here sends no partial content.
					 return;
				}
			}
			log.debug("do report, stat act: %s, content: %s", act, logmsg.toString());
			
			log.debug("app info, appid :%s , appversion :%s , deviceid :%s , network :%d", ConfigAppInfo.getAppId(), ConfigAppInfo.getAppVersion(), ConfigAppInfo.getDeviceId(), ConfigAppInfo.getNetworkType());
			content.put("appid", ConfigAppInfo.getAppId());
			content.put("appversion", ConfigAppInfo.getAppVersion());	
			content.put("deviceid", ConfigAppInfo.getDeviceId());
			// Network type is added only when it is set, since calling intValue on null would
			// throw.
			if (ConfigAppInfo.getNetworkType() != null) {
				content.put("network", ConfigAppInfo.getNetworkType().intValue());
			}			
			
			// 添加系统信息		
	        String sysver = null;
	        int platform = 0;
	        // Platform 0 marks Android, where the release string is read reflectively from
	        // android.os.Build$VERSION. Any other runtime is platform 1, with os.name and
	        // os.version joined by a colon.
	        if (System.getProperties().getProperty("java.vendor.url").equals("http://www.android.com/")) {
	            try {
	                sysver = "android:" + Class.forName("android.os.Build$VERSION").getDeclaredField("RELEASE")
	                                           .get(null).toString();
	            } catch (Exception e) {
	                log.warn("get android version failed, exception: %s", e.toString());
	            }
	            platform = 0;
	        } else {
	            sysver = System.getProperties().getProperty("os.name") + ":" + System.getProperties().getProperty("os.version");
	            platform = 1;
	        }
			log.debug("sys info, platform: %d, sysver: %s , sdkversion: %s", platform, sysver, "1.1.6");
			content.put("platform", platform);
			content.put("sysver", sysver);
			content.put("bs2sdkver", "1.1.6");
			
			//做一次上报
			hdReportApi.report(act, content);
		} catch (Exception e) {
			// Failures outside the field loop are logged here and not passed back to the caller.
			e.printStackTrace();
			log.warn("report stat failed, stat act: %s, exception: %s", act, e.toString());
		}
	}

    public static void report(BS2ClientStat stat) {
        doReport(stat, "bs2client");
    }

    public static void report(RequestStat stat) {
        doReport(stat, "bs2requeststat");
    }

    public static void report(TxUploadStat stat) {
        doReport(stat, "bs2txupload");
    }

}
