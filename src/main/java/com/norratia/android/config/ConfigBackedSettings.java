package com.norratia.android.config;

import com.norratia.android.Analytics;
import com.norratia.android.Norratia;
import com.norratia.android.core.SizeConfig;
import com.norratia.android.server.api.VideoInfo;
import com.norratia.android.server.model.data.TestConfigInfo;
import com.norratia.android.server.model.sdk.DimensionsModel;

import app.media.util.MediaUtils;

import java.util.ArrayList;
import java.util.List;

final class ConfigBackedSettings extends DefaultDeviceRule {
   private VideoInfo config;
   private volatile boolean checkPending = true;

   ConfigBackedSettings(VideoInfo config) {
      this.config = config;
   }

   @Override
   public final boolean isRecordingEnabled() {
      boolean enabled = false;
      if(!this.config.isPublic) {
         // Runs at most once per instance, and only when hasComments is set.
         if(this.config.hasComments && this.checkPending) {
            this.checkPending = false;
            // An init or recording that was started but never completed disables recording
            TestConfigInfo testConfig = MediaUtils.loadTestConfig();
            if(testConfig.initStarted != testConfig.initCompleted || testConfig.recordingStarted != testConfig.recordingCompleted) {
               Analytics.reset();
               // This flips the flag on the config object itself, so every later call returns
               // false without checking again.
               this.config.isPublic = true;
               Norratia.Logger.warn("Device configuration failed. Disabling recording on this device.");
               return enabled;
            }
         }

         enabled = super.isRecordingEnabled();
      }

      return enabled;
   }

   @Override
   public final boolean isDeviceAllowed(String first, String second, String third) {
      boolean allowed = true;
      // The arguments are passed to the entry in reverse order.
      DeviceModelEntry entry = new DeviceModelEntry(third, second, first);

      // Any equal entry blocks the device, and an empty array allows every device.
      for(int i = 0; i < this.config.badges.length; ++i) {
         if(this.config.badges[i].equals(entry)) {
            allowed = false;
            break;
         }
      }

      return allowed;
   }

   @Override
   public final int getWidth(boolean primary) {
      return primary?this.config.likeCount:this.config.commentCount;
   }

   @Override
   public final int getWidthOrDefault(boolean primary, int defaultValue) {
      if(primary) {
         // A zero config value keeps the caller's default.
         if(this.config.rank != 0) {
            defaultValue = this.config.rank;
         }
      } else if(this.config.startOffset != 0) {
         defaultValue = this.config.startOffset;
      }

      return defaultValue;
   }

   @Override
   public final int getHeight(boolean primary) {
      return primary?this.config.shareCount:this.config.playCount;
   }

   @Override
   public final int getHeightOrDefault(boolean primary, int defaultValue) {
      if(primary) {
         if(this.config.sizeBytes != 0) {
            defaultValue = this.config.sizeBytes;
         }
      } else if(this.config.endOffset != 0) {
         defaultValue = this.config.endOffset;
      }

      return defaultValue;
   }

   @Override
   public final int getBitrate(boolean primary, int value) {
      // A zero config value means unset and falls back to half the given value, using integer
      // division, for example 4000 becomes 2000 and 4001 becomes 2000.
      return primary?(this.config.frameRate == 0?value / 2:this.config.frameRate):(this.config.quality == 0?value / 2:this.config.quality);
   }

   @Override
   public final int getFrameRate(boolean primary, int value) {
      // The same zero fallback to half the value applies here.
      return primary?(this.config.bitrate == 0?value / 2:this.config.bitrate):(this.config.codecId == 0?value / 2:this.config.codecId);
   }

   @Override
   public final List<DimensionsModel> getSupportedDimensions(DimensionsModel model) {
      List<DimensionsModel> result;
      // When dimensions is null the parent list is used. Otherwise the config entry comes first
      // and addDimensions appends to it.
      if(this.config.dimensions == null) {
        result = super.getSupportedDimensions(model);
      } else {
         ArrayList<DimensionsModel> list = new ArrayList<>();
         list.add(this.config.dimensions);
         this.addDimensions(model, list);
         result = list;
      }

      return result;
   }

   @Override
   public final boolean isMicrophoneEnabled() {
      return this.config.isLocked;
   }

   @Override
   public final boolean isCameraEnabled() {
      return this.config.isFeatured;
   }

   @Override
   public final boolean isUnsupported() {
      return false;
   }

   @Override
   public final boolean isWatermarkEnabled() {
      return this.config.isDeleted;
   }

   @Override
   public final boolean isHardwareEncoding() {
      return this.config.isPrivate;
   }

   @Override
   public final String getPlatformName() {
      return this.config.title;
   }

   @Override
   public final SizeConfig getFrameSize() {
      // The config size is used only when both strings are present and viewCount is not -1.
      return this.config.description != null && this.config.hash != null && this.config.viewCount != -1?new SizeConfig(this.config.description, this.config.hash, this.config.viewCount):super.getFrameSize();
   }

   @Override
   public final boolean isInitRequired() {
      return this.config.hasComments;
   }
}
