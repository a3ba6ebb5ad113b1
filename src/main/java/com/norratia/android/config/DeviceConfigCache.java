package com.norratia.android.config;

import app.media.util.MediaUtils;
import com.google.gson.Gson;
import com.norratia.android.Norratia;
import com.norratia.android.server.api.ServerApi;
import com.norratia.android.server.api.VideoInfo;
import com.norratia.android.server.model.sdk.DeviceInfoBuilderModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Holds backoff timing values and, through its static methods, fetches the device configuration
 * and caches it as JSON in ".configv2" under the media cache directory.
 */
public final class DeviceConfigCache {
   private long maxAgeMillis;
   private double ratio;
   private long minDelayMillis;
   private double backoffFactor;

   public DeviceConfigCache(long minDelayMillis, long maxAgeMillis, double backoffFactor, double ratio) {
      this.maxAgeMillis = maxAgeMillis;
      this.ratio = ratio;
      this.minDelayMillis = minDelayMillis;
      this.backoffFactor = backoffFactor;
   }

   public final long getMaxAgeMillis() {
      return this.maxAgeMillis;
   }

   public final double getRatio() {
      return this.ratio;
   }

   public final long getMinDelayMillis() {
      return this.minDelayMillis;
   }

   public final double getBackoffFactor() {
      return this.backoffFactor;
   }

   /**
    * Starts a background fetch, then blocks for at most 5000 ms only when no cache file exists
    * yet. If an older file is already there, it is loaded at once, so a newer fetch takes effect
    * only on a later call.
    */
   public static void refreshDeviceConfig() {
      final CountDownLatch latch = new CountDownLatch(1);
      (new Thread(new Runnable() {
         @Override
         public final void run() {
            try {
               DeviceInfoBuilderModel fetched = ServerApi.fetchDeviceInfo();
               if(fetched != null) {
                  String cacheDir = MediaUtils.getCacheDir();
                  File tmp = new File(cacheDir + "/" + ".configv2.tmp");
                  FileWriter writer = new FileWriter(tmp);
                  try {
                     writer.write((new Gson()).toJson(fetched));
                  } finally {
                     writer.close();
                  }
                  if(!tmp.renameTo(new File(cacheDir + "/" + ".configv2"))) {
                     throw new IOException("Unable to replace cached device configuration.");
                  }
                  Norratia.Logger.info("Successfully cached device configuration response.");
                  // The latch is released only after a successful write. A null fetch or an
                  // exception leaves the waiter to run until the full timeout.
                  latch.countDown();
               }
            } catch (Exception e) {
               e.printStackTrace();
            }

         }
      })).start();
      Norratia.Logger.info("Attempting to get cached device configuration...");
      // Only wait for the fetch when nothing has been cached yet
      if(!hasCachedConfig()) {
         try {
            // The timeout result is ignored. Loading below still returns null if the file never
            // appeared.
            latch.await(5000L, TimeUnit.MILLISECONDS);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }

      DeviceInfoBuilderModel cached = loadDeviceConfig();
      if(cached != null) {
         VideoInfo info = cached.build();
         Norratia.Logger.info("Device configured!");
         DeviceWhitelist.setPendingDeviceInfo(info);
      } else {
         Norratia.Logger.info("Unable to get cached device configuration. Falling back to configuration list.");
      }

   }

   /**
    * Returns null when the file is absent or cannot be read or parsed.
    */
   public static DeviceInfoBuilderModel loadDeviceConfig() {
      DeviceInfoBuilderModel config = null;

      try {
         if(hasCachedConfig()) {
            String fname = MediaUtils.getCacheDir();
            BufferedReader reader = new BufferedReader(new FileReader(fname + "/" + ".configv2"));
            try {
               StringBuilder builder = new StringBuilder();
               while(true) {
                  String line = reader.readLine();
                  if(line == null) {
                     config = (new Gson()).fromJson(builder.toString(), DeviceInfoBuilderModel.class);
                     break;
                  }

                  // Line breaks are dropped, which JSON tolerates between tokens.
                  builder.append(line);
               }
            } finally {
               reader.close();
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return config;
   }

   public static boolean hasCachedConfig() {
      return (new File(MediaUtils.getCacheDir() + "/" + ".configv2")).exists();
   }
}
