/*
 * Buffers log text in memory per file name and later appends each buffer to mctools/log/<name>.txt
 * on external storage. Both record and flush act only when the packer channel equals
 * expectedChannel, so setContext must run first, because the channel is read through the context
 * on first use and then cached. flush writes in the order file names were first recorded and then
 * empties the buffer.
 */
package com.selbezo.core.crash;

import android.content.Context;
import android.os.Environment;

import com.selbezo.core.channel.SettingsStore;
import com.selbezo.util.DateUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The type Log recorder.
 */
public class LogRecorder {
    private Context context;
    /**
     * channel is cached after its first read. logDir is computed on the first flush and always
     * ends with a path separator, so file names can be appended directly.
     */
    private String channel = null, expectedChannel = "dev2", logDir = null;
    /**
     * A LinkedHashMap keeps file names in the order each was first recorded, and each value
     * accumulates entries that each begin with CRLF.
     */
    private HashMap<String, String> logs = new LinkedHashMap<>();
    private static LogRecorder instance;

    /**
     * Gets instance.
     *
     * @return the instance
     */
    public static LogRecorder getInstance() {
        if (instance == null)
            instance = new LogRecorder();
        return instance;
    }

    /**
     * Sets context.
     *
     * @param context the context
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Record.
     *
     * @param fileName the file name
     * @param content  the content
     */
    public void record(String fileName, String content) {
        // Each entry is "\r\n" + content + " time :" + formatted date, appended to that name's
        // buffer. For example, two calls with ("savemap", "x") give "\r\nx time :<date>\r\nx time
        // :<date>". Any exception is printed and swallowed.
        try {
            if (channel == null && context != null) {
                channel = SettingsStore.getPackerChannel(context);
            }
            if (channel.equals(expectedChannel) && content != null
                    && fileName != null) {
                String fileContent = logs.get(fileName);
                if (fileContent == null) {
                    fileContent = "";
                }
                fileContent += "\r\n" + content + " time :"
                        + DateUtil.slashDateTime.format(new Date());
                logs.put(fileName, fileContent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 写入内存数据到文件
     */
    public void flush() {
        // Buffers are cleared only when the channel matches and external storage is mounted;
        // otherwise they are kept for a later flush. Files are opened in append mode, so earlier
        // flushes are preserved.
        try {
            if (channel == null && context != null) {
                channel = SettingsStore.getPackerChannel(context);
            }
            if (logDir == null) {
                logDir = new File(Environment.getExternalStorageDirectory(),
                        "mctools/log/").getAbsolutePath()
                        + File.separator;
            }
            if (channel.equals(expectedChannel)
                    && Environment.getExternalStorageState().equals(
                    android.os.Environment.MEDIA_MOUNTED)) {
                if (logs.size() > 0) {
                    for (String fileName : logs.keySet()) {
                        String content = logs.get(fileName);
                        // The ".txt" suffix is added here, so "savemap" ends up in
                        // mctools/log/savemap.txt.
                        String filePath = logDir + fileName + ".txt";
                        File dir = new File(logDir);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        if (content != null) {
                            FileOutputStream fos = new FileOutputStream(
                                    filePath, true);
                            try {
                                fos.write(content.getBytes());
                            } finally {
                                fos.close();
                            }
                        }
                    }
                }
                logs.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
