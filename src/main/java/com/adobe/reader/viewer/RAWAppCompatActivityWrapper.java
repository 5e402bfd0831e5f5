/*
 * An activity base class that detects Samsung DeX through reflection on Configuration and tracks
 * whether desktop mode is on. Device detection runs once per process, on the first create or
 * resume. On a DeX device the mode check runs on every create and resume, and when the mode flips
 * it records an analytics action. The flags are static, so all activities extending this class
 * share them. onResumeRAW also shows a policy update dialog when it has not been shown yet, the
 * user is signed in and the user has opted in to analytics.
 */
package com.adobe.reader.viewer;

import android.content.res.Configuration;
import android.os.Bundle;

import com.adobe.libs.buildingblocks.utils.BBLogUtils;
import com.adobe.libs.raw.android.RAWAppCompatActivity;
import com.adobe.reader.analytics.ARDCMAnalytics;
import com.adobe.reader.misc.ARApp;
import com.adobe.reader.misc.ARPolicyUpdateDialog;
import com.adobe.reader.services.auth.ARServicesAccount;

public class RAWAppCompatActivityWrapper extends RAWAppCompatActivity {
   /**
    * Static state, shared by every activity built on this class within the process.
    */
   private static boolean sIsInSamsungDesktopMode = false;
   private static boolean sIsSamsungDexDeviceStatusSet = false;
   private static boolean sIsSamsungDexDevice = false;

   public void onCreateRAW(Bundle savedInstancesState) {
      super.onCreateRAW(savedInstancesState);
      this.setDexparameters();
   }

   public void onResumeRAW() {
      super.onResumeRAW();
      this.setDexparameters();
      if (!ARApp.getPolicyUpdateShownPreference() && ARServicesAccount.getInstance().isSignedIn() && ARDCMAnalytics.getInstance().getUserOptInStatus()) {
         ARPolicyUpdateDialog.getInstance(this).show();
      }

   }

   private void setDexparameters() {
      // The static status flag limits device detection to the first call in the process.
      if (!sIsSamsungDexDeviceStatusSet) {
         this.setIsSamsungDexDevice();
      }

      if (isSamsungDexDevice()) {
         this.setIsInSamsungDesktopMode();
      }

   }

   private void setIsInSamsungDesktopMode() {
      boolean isSamsungDexModeChanged = false;
      Configuration config = this.getResources().getConfiguration();
      // The previous value is kept so a switch can be detected after the re-check.
      boolean isInSamsungDesktopModePrevious = sIsInSamsungDesktopMode;

      try {
         Class<?> configClass = config.getClass();
         // The constant is read as a static field; getInt ignores its object argument for static
         // fields, while the next read takes the mode from this config instance.
         int SEM_DESKTOP_MODE_ENABLED = configClass.getField("SEM_DESKTOP_MODE_ENABLED").getInt(configClass);
         int semDesktopModeEnabled = configClass.getField("semDesktopModeEnabled").getInt(config);
         // Desktop mode is on when the instance field equals the constant.
         if (SEM_DESKTOP_MODE_ENABLED == semDesktopModeEnabled) {
            sIsInSamsungDesktopMode = true;
            BBLogUtils.logWithTag("Setting samsung dex Mode:", "Set Desk Mode True in Samsung Dex Device");
         } else {
            sIsInSamsungDesktopMode = false;
            BBLogUtils.logWithTag("Setting samsung dex Mode:", "Set Desk Mode False in Samsung Dex Device");
         }
      } catch (NoSuchFieldException e) {
         BBLogUtils.logWithTag("Setting samsung dex Mode:", e.getMessage());
         sIsInSamsungDesktopMode = false;
      } catch (IllegalAccessException e) {
         sIsInSamsungDesktopMode = false;
         BBLogUtils.logWithTag("Setting samsung dex Mode:", e.getMessage());
      } catch (IllegalArgumentException e) {
         sIsInSamsungDesktopMode = false;
         BBLogUtils.logWithTag("Setting samsung dex Mode:", e.getMessage());
      }

      // Example: the first check on a device already in desktop mode goes from false to true, so
      // it counts as a switch to on.
      if (!(isInSamsungDesktopModePrevious == sIsInSamsungDesktopMode)) {
         isSamsungDexModeChanged = true;
      }

      this.handleSwitch(isSamsungDexModeChanged);
   }

   private void setIsSamsungDexDevice() {
      Configuration config = this.getResources().getConfiguration();

      try {
         Class<?> configClass = config.getClass();
         // Only the presence of both fields is tested; their values are read in
         // setIsInSamsungDesktopMode.
         configClass.getField("SEM_DESKTOP_MODE_ENABLED");
         configClass.getField("semDesktopModeEnabled");
         sIsSamsungDexDevice = true;
      } catch (NoSuchFieldException e) {
         sIsSamsungDexDevice = false;
         BBLogUtils.logWithTag("SAMSUNG DEVICE DETECT:", e.getMessage());
      } catch (IllegalArgumentException e) {
         BBLogUtils.logWithTag("SAMSUNG DEVICE DETECT:", e.getMessage());
      }

      // Set even after a failure, so detection is not tried again in this process.
      sIsSamsungDexDeviceStatusSet = true;
   }

   public static boolean getIsInSamsungDesktopMode() {
      return sIsInSamsungDesktopMode;
   }

   public static boolean isSamsungDexDevice() {
      return sIsSamsungDexDevice;
   }

   private void handleSwitch(boolean isSamsungDexModeChanged) {
      if (isSamsungDexModeChanged) {
         // The mode has already been updated, so being in desktop mode now means it was just turned on
         if (sIsInSamsungDesktopMode) {
            ARDCMAnalytics.getInstance().trackAction("Samsung Dex:Switch from Off to On", "Samsung Desktop", null);
         } else {
            ARDCMAnalytics.getInstance().trackAction("Samsung Dex:Switch from On to Off", "Samsung Desktop", null);
         }
      }

   }
}
